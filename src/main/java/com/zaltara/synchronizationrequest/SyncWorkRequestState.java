/*
 * Parses a JSON array of work request state changes and inserts one WorkRequestState per element
 * through args[0], inside a transaction that this method leaves open. Each element supplies the
 * entry id, work request id, state id and description, date and person. Null date and person
 * values are skipped. A DEVICE_UNAUTHORIZED key aborts with UnauthorizedDeviceException. A date
 * that fails to parse, or any other error, is logged and gives false.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.WorkRequestState;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SyncWorkRequestState extends SynchronizationTask {

    public SyncWorkRequestState(String urlPrefix, Context context, String deviceToken) {
        super(urlPrefix, context, deviceToken);
    }

    @Override
    protected boolean synchronize(JsonReader reader, DBAdapterBase... args) throws UnauthorizedDeviceException {
        try {
            reader.beginArray();

            // The pattern carries no time zone, so dates are read in the device's default zone.
            // Text after the seconds is ignored, because parse(String) need not consume the whole
            // string.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            // As in the other sync tasks, one transaction covers every element and the caller
            // must end it.
            args[0].beginTransactionNonExclusive();
            while(reader.hasNext()) {
                WorkRequestState state = new WorkRequestState();

                reader.beginObject();

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if(name.equalsIgnoreCase("DEVICE_UNAUTHORIZED")) {
                        String message = reader.nextString();
                        Log.e("DEVICE_UNAUTHORIZED", "Dispositivo no autorizado: " + message);
                        throw new UnauthorizedDeviceException(message);
                    }
                    else if (name.equalsIgnoreCase("id")) {
                        state.setId(reader.nextInt());
                    } else if (name.equalsIgnoreCase("idSolicitud")) {
                        state.setWorkRequestId(reader.nextInt());
                    } else if (name.equalsIgnoreCase("Estado")) {
                        // Description and id are written into the state object the entity already
                        // holds, so these two keys may arrive in either order.
                        state.getState().setDescription(reader.nextString());
                    } else if (name.equalsIgnoreCase("idEstado")) {
                        state.getState().setId(reader.nextInt());
                    } else if (name.equalsIgnoreCase("Fecha")) {
                        if (reader.peek() != JsonToken.NULL) {
                            Calendar date = Calendar.getInstance();
                            // A string not matching the pattern throws ParseException, which ends
                            // the whole sync with false.
                            date.setTime(format.parse(reader.nextString()));
                            state.setDate(date);
                        } else {
                            reader.skipValue();
                        }
                    } else if (name.equalsIgnoreCase("Persona")) {
                        if (reader.peek() != JsonToken.NULL)
                            state.setUser(reader.nextString());
                        else
                            reader.skipValue();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // Each element is inserted as soon as its object closes, before the next element
                // is read.
                args[0].insert(state);
            }

            reader.endArray();

            reader.close();

            return true;
        } catch (UnauthorizedDeviceException ex) {
            throw ex;
        } catch (Exception e) {
            Log.e("SyncWorkRequestState", String.valueOf(e.getMessage()));
        }

        // Reached only from the generic catch, after logging; the success path returns true inside
        // the try.
        return false;
    }
}
