/*
 * Reads an equipment list from a streamed JSON response and stores it through the first database
 * adapter passed in. The top-level object is read key by key. A "result" string can abort with
 * UnauthorizedDeviceException. A "data" array yields one Equipment per element, with its type,
 * plant, sector, location, functional group, state and layout built as separate objects and
 * attached at the end of that element. No database call happens until the whole stream has been
 * parsed and the reader closed. After that, only equipment flagged for work requests is inserted.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Layout;
import com.zaltara.entities.Parametro;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;

/**
 * Supplies the equipment parsing-and-storing step; the constructor passes its arguments unchanged
 * to SynchronizationTask.
 */
public class SyncEquipments extends SynchronizationTask {

    public SyncEquipments(String serviceURL, Context context, String token) {
        super(serviceURL, context, token);
    }

    /**
     * Returns true once the inserts have been issued and false when any other exception is caught
     * and logged. UnauthorizedDeviceException is rethrown instead, so callers can tell an
     * authorization failure from a failed sync. Only dbAdapterBases[0] is used; an empty adapter
     * array throws on access, and that is caught into false.
     */
    @Override
    protected boolean synchronize(JsonReader jsonReader, DBAdapterBase... dbAdapterBases) throws UnauthorizedDeviceException {

        try {

            Equipment equipo = null;
            Parametro tipo = null;
            Parametro planta = null;
            Parametro sector = null;
            Parametro ubicacion = null;
            Parametro grupo_funcional = null;
            Parametro estado = null;
            Layout layout = null;

            // Buffers every parsed record so that the inserts start only after the response has
            // been read completely.
            ArrayList<Equipment> arrEquipos = new ArrayList<Equipment>();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                // "result" is matched ignoring case while "data" needs exact case. Any result
                // value other than the two expired markers lets parsing continue.
                if (name.equalsIgnoreCase("result")) {

                    String response = jsonReader.nextString();

                    // Both expired markers raise the same exception type, which passes through the
                    // generic catch at the end via the rethrow.
                    if("token-expired".equals(response))
                        throw new UnauthorizedDeviceException("token-expired");

                    if("session-expired".equals(response))
                        throw new UnauthorizedDeviceException("token-expired");

                } else if (name.equals("data")) {

                    // "data" must be an array; a JSON null here makes beginArray throw, and the
                    // whole call returns false.
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {

                        // New objects for each element keep values from the previous record from
                        // carrying over; a group whose keys are absent stays unset but is still
                        // attached.
                        equipo = new Equipment();
                        tipo = new Parametro();
                        planta = new Parametro();
                        sector = new Parametro();
                        ubicacion = new Parametro();
                        grupo_funcional = new Parametro();
                        estado = new Parametro();
                        layout = new Layout();

                        jsonReader.beginObject();

                        while (jsonReader.hasNext()) {

                            String atributo = jsonReader.nextName();

                            // Id, key, description, typeId and type are read without a null check,
                            // so a JSON null in any of them throws and the sync returns false.
                            // Every later key checks peek for NULL; a null there fails the
                            // condition and falls through to skipValue.
                            if (atributo.equalsIgnoreCase("Id")) {
                                //Id del equipo
                                equipo.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("key")) {
                                //Clave del equipo
                                equipo.setClave(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("description")) {
                                //Descripción del equipo
                                equipo.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("typeId")) {
                                //IdTipo de equipo
                                tipo.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("type")) {
                                //Descripción del tipo de equipo
                                tipo.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("idPlant") && jsonReader.peek() != JsonToken.NULL) {
                                //Id de la planta
                                planta.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("idLayout") && jsonReader.peek() != JsonToken.NULL) {
                                //Id del layout
                                layout.setId(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("plant") && jsonReader.peek() != JsonToken.NULL) {
                                //Descripción de la planta
                                planta.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("idSector") && jsonReader.peek() != JsonToken.NULL) {
                                //Id del sector
                                sector.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("sector") && jsonReader.peek() != JsonToken.NULL) {
                                //Descripción del sector
                                sector.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("idLocation") && jsonReader.peek() != JsonToken.NULL) {
                                //Id de la ubicación
                                ubicacion.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("location") && jsonReader.peek() != JsonToken.NULL) {
                                //Descripción de la ubicación
                                ubicacion.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("idFunctionalGroup") && jsonReader.peek() != JsonToken.NULL) {
                                //Id del grupo funcional
                                grupo_funcional.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("functionalGroup") && jsonReader.peek() != JsonToken.NULL) {
                                //Descripción del grupo funcional
                                grupo_funcional.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("idState") && jsonReader.peek() != JsonToken.NULL) {
                                //Id del estado
                                estado.setId(jsonReader.nextInt());
                            } else if (atributo.equalsIgnoreCase("state") && jsonReader.peek() != JsonToken.NULL) {
                                //Descripción del estado
                                estado.setDescripcion(jsonReader.nextString());
                            } else if (atributo.equalsIgnoreCase("latitude") && jsonReader.peek() != JsonToken.NULL) {
                                //Latitud del equipo
                                equipo.setLatitud(jsonReader.nextDouble());
                            } else if (atributo.equalsIgnoreCase("longitude") && jsonReader.peek() != JsonToken.NULL) {
                                //Longitud del equipo
                                equipo.setLongitud(jsonReader.nextDouble());
                            } else if (atributo.equalsIgnoreCase("showInWorkRequest") && jsonReader.peek() != JsonToken.NULL) {
                                // Only the value 1 gives true; 0, 2 or any other integer gives
                                // false.
                                equipo.setVisible_solicitud((jsonReader.nextInt() == 1 ) ? true : false );
                            } else {
                                // Consumes unknown keys and the guarded nulls, so the reader is
                                // left on the next name; reading nothing here would break the next
                                // nextName call.
                                jsonReader.skipValue();
                            }
                        }

                        jsonReader.endObject();

                        // Related objects are attached even when none of their keys arrived, so
                        // each equipment always carries non-null ones built here.
                        equipo.setTipo(tipo);
                        equipo.setPlanta(planta);
                        equipo.setSector(sector);
                        equipo.setUbicacion(ubicacion);
                        equipo.setGrupo_funcional(grupo_funcional);
                        equipo.setLayout(layout);

                        // A null or absent idState never sets the id, and an id of 0 or below
                        // leaves the equipment without a state object.
                        if(estado.getId() > 0)
                            equipo.setEstado(estado);

                        arrEquipos.add(equipo);
                    }

                    jsonReader.endArray();

                } else {
                    // Unknown top-level keys are skipped whole, including nested arrays or
                    // objects.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            jsonReader.close();

            // The inserts below run inside this non-exclusive transaction on the first adapter.
            dbAdapterBases[0].beginTransactionNonExclusive();

            // Records with showInWorkRequest 0 are parsed but never stored.
            for (Equipment eq : arrEquipos) {
                if(eq.visible_solicitud())
                    dbAdapterBases[0].insert(eq);
            }

            return true;

        } catch (UnauthorizedDeviceException ex) {
            // Without this rethrow the generic catch below would swallow an authorization failure
            // and turn it into false.
            throw ex;
        } catch (Exception ex) {
            // Any parse or database error turns into a false result.
            Log.e("SyncEq", String.valueOf(ex.getMessage()));
            return false;
        }
    }
}
