/*
 * Reads a flat JSON object of display label texts into a single ConfiguracionEtiqueta and inserts
 * it through the first database adapter. A DEVICE_UNAUTHORIZED key aborts with
 * UnauthorizedDeviceException carrying the server's message. Each other recognised key sets one
 * label, and unknown keys are skipped. There is no result/data envelope here.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.ConfiguracionEtiqueta;
import com.google.gson.stream.JsonReader;

public class SyncLabelConfiguration  extends SynchronizationTask {
    public SyncLabelConfiguration(String serviceURL, Context context, String token) {
        super(serviceURL, context, token);
    }

    @Override
    protected boolean synchronize(JsonReader jsonReader, DBAdapterBase... dbAdapterBases) throws UnauthorizedDeviceException {

        try {

            // One object collects the whole response; a label whose key is absent is never set.
            ConfiguracionEtiqueta labelConfig = new ConfiguracionEtiqueta();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String atributo = jsonReader.nextName();

                // Checked as keys arrive, so labels read before this key are dropped along with
                // the thrown exception.
                if(atributo.equalsIgnoreCase("DEVICE_UNAUTHORIZED")) {

                    String message = jsonReader.nextString();
                    Log.e("DEVICE_UNAUTHORIZED", "Dispositivo no autorizado: " + message);
                    throw new UnauthorizedDeviceException(message);

                } else if (atributo.equalsIgnoreCase("Equipo")) {
                    // "Equipo" and "Equipos" are separate keys because the match ignores only
                    // case. A JSON null label makes nextString throw, and the call returns false.
                    labelConfig.setEquipoLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("Equipos")) {
                    labelConfig.setEquiposLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("Layout")) {
                    labelConfig.setLayoutLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("Planta")) {
                    labelConfig.setPlantaLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("Sector")) {
                    labelConfig.setSectorLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("Ubicacion")) {
                    labelConfig.setUbicacionLabel(jsonReader.nextString());
                } else if(atributo.equalsIgnoreCase("GrupoFuncional")) {
                    labelConfig.setGrupoFuncionalLabel(jsonReader.nextString());
                } else {
                    jsonReader.skipValue();
                }

            }

            jsonReader.endObject();

            // The insert comes after endObject, so it only runs when the whole object parsed.
            dbAdapterBases[0].beginTransactionNonExclusive();

            dbAdapterBases[0].insert(labelConfig);

            jsonReader.close();

            return true;
        } catch (UnauthorizedDeviceException ex) {
            // Rethrown so the catch below does not turn an unauthorized device into false.
            throw ex;
        }  catch (Exception ex) {
            Log.e("SyncLabelConfiguration", String.valueOf(ex.getMessage()));
            return false;
        }
    }
}
