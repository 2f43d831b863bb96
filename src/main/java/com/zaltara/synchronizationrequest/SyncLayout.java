/*
 * Reads layout records from a result/data envelope into Layout objects, then inserts each one
 * through the first database adapter. The flow matches the equipment sync, with two differences: a
 * null "data" is skipped instead of failing, and a non-null "errorMessage" aborts with
 * UnauthorizedDeviceException. All parsing completes before any insert.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Layout;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;

public class SyncLayout extends SynchronizationTask {

    public SyncLayout(String serviceURL, Context context, String token) {
        super(serviceURL, context, token);
    }

    @Override
    protected boolean synchronize(JsonReader jsonReader, DBAdapterBase... dbAdapterBases) throws UnauthorizedDeviceException {

        try {

            Layout layout = null;
            // Buffers the layouts so that nothing is inserted unless the whole response parses.
            ArrayList<Layout> arrLayouts = new ArrayList<Layout>();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                // Expired-token and expired-session results both abort the same way as in the
                // equipment sync.
                if(name.equalsIgnoreCase("result")) {

                    String response = jsonReader.nextString();

                    if("token-expired".equals(response))
                        throw new UnauthorizedDeviceException("token-expired");

                    if("session-expired".equals(response))
                        throw new UnauthorizedDeviceException("token-expired");

                } else if (name.equals("data") && jsonReader.peek() != JsonToken.NULL) {

                    // Reached only when "data" is not JSON null; a null value goes to skipValue
                    // below and leads to zero inserts with a true result.
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {

                        // A new Layout for each element keeps one record's fields from leaking
                        // into the next.
                        layout = new Layout();
                        jsonReader.beginObject();

                        while (jsonReader.hasNext()) {

                            String atributo = jsonReader.nextName();

                            // Ids are read as strings; only parent tolerates a JSON null, while a
                            // null in the other fields throws and returns false.
                            if(atributo.equalsIgnoreCase("id")) {
                                layout.setId(jsonReader.nextString());
                            } else if(atributo.equalsIgnoreCase("description")) {
                                layout.setDescripcion(jsonReader.nextString());
                            } else if(atributo.equalsIgnoreCase("parent") && jsonReader.peek() != JsonToken.NULL) {
                                layout.setParent(jsonReader.nextString());
                            } else if(atributo.equalsIgnoreCase("level")) {
                                layout.setNivel(jsonReader.nextInt());
                            } else if(atributo.equalsIgnoreCase("sequence")) {
                                layout.setSecuencia(jsonReader.nextInt());
                            } else if(atributo.equalsIgnoreCase("path")) {
                                layout.setPath(jsonReader.nextString());
                            } else {
                                jsonReader.skipValue();
                            }
                        }

                        jsonReader.endObject();

                        arrLayouts.add(layout);
                    }

                    jsonReader.endArray();

                } else if(name.equals("errorMessage") && jsonReader.peek() != JsonToken.NULL) {
                    // Any non-null error message is treated as an unauthorized device and ends
                    // parsing; a null one is skipped.
                    String message = jsonReader.nextString();
                    Log.e("DEVICE_UNAUTHORIZED", message);
                    throw new UnauthorizedDeviceException(message);
                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.close();

            // The inserts run inside this non-exclusive transaction on the first adapter.
            dbAdapterBases[0].beginTransactionNonExclusive();

            // Unlike equipment, every parsed layout is inserted, with no filter.
            for(Layout laux: arrLayouts) {
                dbAdapterBases[0].insert(laux);
            }

            return true;
        } catch (UnauthorizedDeviceException ex) {
            // Passes authorization failures through the generic catch below.
            throw ex;
        } catch (Exception ex) {
            Log.e("SyncLayouts", String.valueOf(ex.getMessage()));
            return false;
        }
    }
}
