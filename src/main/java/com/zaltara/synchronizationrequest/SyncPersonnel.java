/*
 * Reads a staff response with Gson's streaming JsonReader and stores each Personal through the
 * first adapter passed in. It uses the same envelope as the parameter sync: "result" and a
 * non-null "errorMessage" raise UnauthorizedDeviceException, and "data" holds the records. Each
 * record's specialty id and description are gathered into a nested Parametro set as the person's
 * type. All records are buffered and inserted only after the stream has been read, and any other
 * failure returns false.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.Personal;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;

public class SyncPersonnel extends SynchronizationTask {
    public SyncPersonnel(String serviceURL, Context context, String token)
    {
        super(serviceURL, context,token);
    }

    @Override
    protected  boolean synchronize(JsonReader jsonReader, DBAdapterBase... adapterBases) throws UnauthorizedDeviceException {
        boolean response = false;

        try {

            // Records are held here until parsing finishes, so a failure mid-stream inserts
            // nobody.
            ArrayList<Personal> personals = new ArrayList<>();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                if (name.equalsIgnoreCase("result")) {
                    String value = jsonReader.nextString();

                    if ("token-expired".equals(value)) throw new UnauthorizedDeviceException("token-expired");
                    // Both expiry values raise the exception with the same "token-expired"
                    // message.
                    if ("session-expired".equals(value)) throw new UnauthorizedDeviceException("token-expired");
                } else if (name.equals("data") && jsonReader.peek() != JsonToken.NULL) {
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {
                        Personal persona = new Personal();
                        // Each person gets its own Parametro for the specialty. It is attached
                        // even if neither idSpecialty nor typeDescription appears, in which case
                        // its fields keep their defaults.
                        Parametro tipoPersonal = new Parametro();
                        jsonReader.beginObject();

                        while (jsonReader.hasNext()) {
                            name = jsonReader.nextName();
                            // Keys inside a record are matched case-insensitively. Unknown keys
                            // are skipped so the reader stays aligned with the next name.
                            if (name.equalsIgnoreCase("id")) {
                                persona.setId(jsonReader.nextInt());
                            } else if (name.equalsIgnoreCase("key")) {
                                persona.setClave(jsonReader.nextString());
                            } else if (name.equalsIgnoreCase("names")) {
                                persona.setNombres(jsonReader.nextString());
                            } else if (name.equalsIgnoreCase("lastName")) {
                                persona.setApellidos(jsonReader.nextString());
                            } else if (name.equalsIgnoreCase("idSpecialty")) {
                                tipoPersonal.setId(jsonReader.nextInt());
                            } else if (name.equalsIgnoreCase("typeDescription")) {
                                tipoPersonal.setDescripcion(jsonReader.nextString());
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                        persona.setTipo(tipoPersonal);
                        personals.add(persona);
                    }
                    jsonReader.endArray();
                } else if (name.equals("errorMessage") && jsonReader.peek() != JsonToken.NULL) {
                    // A non-null errorMessage aborts the whole sync, discarding any records
                    // already parsed.
                    String reason = jsonReader.nextString();
                    Log.e("DEVICE_UNAUTHORIZED", reason);
                    throw new UnauthorizedDeviceException(reason);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.close();

            adapterBases[0].beginTransactionNonExclusive();
            for (Personal personal : personals) {
                // Each person is written in the order received, within the non-exclusive
                // transaction begun just above.
                adapterBases[0].insert(personal);

            }
            response = true;
        } catch (UnauthorizedDeviceException udex) {
            // The exception is rethrown so that the generic catch below does not convert it to
            // false.
            throw udex;
        } catch (Exception ex) {
            Log.e("SyncPersonnel", String.valueOf(ex.getMessage()));
            response = false;
        }
        return response;
    }
}
