/*
 * Reads the system configuration list with Gson's streaming JsonReader. The reply must be a
 * top-level array of objects. Unlike the other syncs, each ConfiguracionSistema is inserted as
 * soon as its object closes, inside a transaction begun before the first element. A
 * DEVICE_UNAUTHORIZED key in any element raises UnauthorizedDeviceException, and any other failure
 * is logged and returns false.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.ConfiguracionSistema;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public class SyncSystemConfiguration extends SynchronizationTask {

    public SyncSystemConfiguration(String serviceURL, Context context, String token){
        super(serviceURL, context, token);
    }

    @Override
    protected boolean synchronize(JsonReader jsonReader, DBAdapterBase... adapterBases) throws UnauthorizedDeviceException {
        // The flag starts true and only the generic catch clears it, so an empty array returns
        // true with nothing inserted.
        boolean response = true;
        try {
            // Begin parsing json information
            jsonReader.beginArray();
            // The transaction is begun before reading the elements, so every insert in the loop
            // runs inside it.
            adapterBases[0].beginTransactionNonExclusive();
            while(jsonReader.hasNext()){
                ConfiguracionSistema configuracionSistema = new ConfiguracionSistema();
                jsonReader.beginObject();
                while(jsonReader.hasNext()){
                    String name = jsonReader.nextName();

                    // This key is checked inside each element, so rows from earlier elements have
                    // already been inserted when it appears.
                    if (name.equalsIgnoreCase("DEVICE_UNAUTHORIZED")) {
                        String reason = jsonReader.nextString();
                        Log.e("DEVICE_UNAUTHORIZED", "Dispositivo no autorizado: " + reason);

                        // Throw exception informing that the current device is not authorized for any reason
                        throw new UnauthorizedDeviceException(reason);
                    }

                    else if(name.equalsIgnoreCase("idParametroSistema")) {
                        // nextInt and nextBoolean throw on a value of the wrong type, which ends
                        // the sync with false.
                        configuracionSistema.setId_ParametroSistema(jsonReader.nextInt());
                    }
                    else if(name.equalsIgnoreCase("enabled")) {
                        configuracionSistema.setEnabled(jsonReader.nextBoolean());
                    }
                    else if(name.equalsIgnoreCase("valor") && jsonReader.peek() != JsonToken.NULL) {
                        // A null valor is not read here. It falls to skipValue, and the field
                        // keeps its default.
                        configuracionSistema.setValor(jsonReader.nextString());
                    }
                    else {
                        jsonReader.skipValue();
                    }
                }

                // endObject must come before the insert so that the row holds every field of the
                // element.
                jsonReader.endObject();

                // Persist data into database
                adapterBases[0].insert(configuracionSistema);
            }
            jsonReader.endArray();

            jsonReader.close();
        } catch (UnauthorizedDeviceException udex) {
            // The exception is rethrown so that the generic catch does not report it as a plain
            // false.
            throw udex;
        } catch(Exception ex){
            Log.e("SyncSystemConfiguration", String.valueOf(ex.getMessage()));
            response = false;
        }
        return response;
    }
}
