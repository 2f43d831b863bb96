/*
 * Downloads repair work requests and stores them locally. synchronize reads a JSON object whose
 * "result", "data" and "errorMessage" keys control the flow. It turns each "data" element into a
 * SolicitudReparacion, and the two private readers fill in its nested state and solution-comment
 * lists. Only after the whole stream has been read are requests, states and comments inserted
 * through adapters 0, 1 and 2. The inherited downloadData empties every adapter's table before
 * calling synchronize, so a false result leaves those tables empty.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.Personal;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.entities.Usuario;
import com.zaltara.entities.WorkRequestSolutionComment;
import com.zaltara.entities.WorkRequestState;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SyncWorkRequests extends SynchronizationTask {
    /**
     * @param serviceURL El host del servicio a consumir.
     * @param context    El repositorio que pueda consumir al servicio
     * @param token      Token de seguridad
     */
    public SyncWorkRequests(String serviceURL, Context context, String token) {
        // The base class keeps the URL, context and token that downloadData uses when it opens the
        // request.
        super(serviceURL, context, token);
    }

    /**
     * Parses the response and inserts it. Any failure other than an authorization one is logged
     * and returned as false instead of being thrown. The caller must pass at least three adapters
     * in the order requests, states, comments.
     */
    @Override
    protected boolean synchronize(JsonReader reader, DBAdapterBase... adapters) throws UnauthorizedDeviceException {
        try {
            ArrayList<SolicitudReparacion> workRequests = new ArrayList<>();
            // The response must be a JSON object; otherwise beginObject throws and the method
            // returns false.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // This key is matched case-insensitively, while "data" and "errorMessage" must
                // match exactly. Any other result text, such as a success value, is read and
                // ignored.
                if (name.equalsIgnoreCase("result")) {
                    String resultado = reader.nextString();
                    if ("token-expired".equals(resultado)) {
                        throw new UnauthorizedDeviceException("token-expired");
                    }
                    if ("session-expired".equals(resultado)) {
                        throw new UnauthorizedDeviceException("token-expired");
                    }
                }
                else if (name.equals("data") && reader.peek() != JsonToken.NULL) {
                    // A null "data" never reaches here: the guard fails, and the final else skips
                    // the null.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        SolicitudReparacion aSolicitud = new SolicitudReparacion();
                        // The pattern has no zone, so times are read in the device's default time
                        // zone. A string that doesn't match throws ParseException, which makes the
                        // whole sync return false.
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        // These three objects only carry ids read from the JSON. They are attached
                        // to the request after its object closes, even when their id keys are
                        // absent.
                        Personal aPersonal = new Personal();
                        Equipment anEquipo = new Equipment();
                        Parametro aLevelUrgency = new Parametro();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String subNameJSON = reader.nextName();
                            if (subNameJSON.equalsIgnoreCase("id")) {
                                // Keys without a null guard, such as this one, make nextInt throw
                                // on a null value, which fails the whole sync.
                                aSolicitud.setId(reader.nextInt());
                            } else if (subNameJSON.equalsIgnoreCase("number")) {
                                aSolicitud.setNumero(reader.nextInt());
                            } else if (subNameJSON.equalsIgnoreCase("equipmentId")) {
                                anEquipo.setId(reader.nextInt());
                            } else if ((subNameJSON.equalsIgnoreCase("woId") && reader.peek() != JsonToken.NULL)) {
                                aSolicitud.setIdOT(reader.nextInt());
                            } else if (subNameJSON.equalsIgnoreCase("createdDate")) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt.parse(reader.nextString()));
                                aSolicitud.setFechaAlta(cal);
                            } else if ((subNameJSON.equalsIgnoreCase("deletedDate") && reader.peek() != JsonToken.NULL)) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt.parse(reader.nextString()));
                                aSolicitud.setFechaBaja(cal);
                            } else if (subNameJSON.equalsIgnoreCase("generateDate")) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt.parse(reader.nextString()));
                                aSolicitud.setFecha_generacion(cal);
                            } else if ((subNameJSON.equalsIgnoreCase("requiredDate") && reader.peek() != JsonToken.NULL)) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt.parse(reader.nextString()));
                                aSolicitud.setFecha_requerida(cal);
                            } else if (subNameJSON.equalsIgnoreCase("observations")) {
                                aSolicitud.setObservacion(reader.nextString());
                            }  else if (subNameJSON.equalsIgnoreCase("staffId")) {
                                aPersonal.setId(reader.nextInt());
                            } else if ((subNameJSON.equalsIgnoreCase("levelOfUrgencyId") && reader.peek() != JsonToken.NULL)) {
                                aLevelUrgency.setId(reader.nextInt());
                            } else if ((subNameJSON.equalsIgnoreCase("accordingObservations") && reader.peek() != JsonToken.NULL)) {
                                aSolicitud.setObservacionesConformidad(reader.nextString());
                            } else if ((subNameJSON.equalsIgnoreCase("authorizeObservations") && reader.peek() != JsonToken.NULL)) {
                                aSolicitud.setObservacionesAutorizacion(reader.nextString());
                            } else if ((subNameJSON.equalsIgnoreCase("according") && reader.peek() != JsonToken.NULL)) {
                                aSolicitud.setConforme(reader.nextBoolean());
                            } else if ((subNameJSON.equalsIgnoreCase("accordingRating") && reader.peek() != JsonToken.NULL)) {
                                aSolicitud.setRatingConformidad(reader.nextDouble());
                            } else if (subNameJSON.equalsIgnoreCase("userId")) {
                                Usuario user = new Usuario( reader.nextInt());
                                aSolicitud.setUsuario(user);
                            } else if ((subNameJSON.equalsIgnoreCase("plannedDate") && reader.peek() != JsonToken.NULL)) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dt.parse(reader.nextString()));
                                aSolicitud.setFecha_planificada(cal);
                            } else if (subNameJSON.equalsIgnoreCase("accordingTypeId")) {
                                // Only the presence of a value matters here. For example, 3 sets
                                // EstaConforme to true and null sets it to false. In both cases
                                // the value is then skipped so the reader moves to the next key.
                                if( reader.peek() != JsonToken.NULL)
                                    aSolicitud.setEstaConforme(true);
                                else
                                    aSolicitud.setEstaConforme(false);
                                reader.skipValue(); // solo interesa si el valor viene informado
                            }
                            else if (subNameJSON.equalsIgnoreCase("associatedVoucherId") && reader.peek() != JsonToken.NULL) {
                                aSolicitud.setAssociatedVoucherId(reader.nextInt());
                            }
                            else if (subNameJSON.equalsIgnoreCase("managerId") && reader.peek() != JsonToken.NULL) {
                                aSolicitud.setManagerId(reader.nextInt());
                            }
                            else if ((subNameJSON.equalsIgnoreCase("hasClosedWO")) ) {
                                aSolicitud.setOTCerrada(reader.nextBoolean());
                            }else if (subNameJSON.equalsIgnoreCase("states")) {
                                // The reader is positioned at this key's value, which must be an
                                // array; a null here throws and fails the sync.
                                aSolicitud.setWorkRequestStates(readWorkRequestState(reader));
                            }
                            else if (subNameJSON.equalsIgnoreCase("solutionComments")) {
                                aSolicitud.setSolutionComments(readSolutionCommment(reader));
                            }

                            else {
                                // Unknown keys and guarded keys holding null are consumed here so
                                // the object can be read to its end.
                                reader.skipValue();
                            }
                        }
                        // Marks the request as having come from the server before it is stored.
                        aSolicitud.setSyncState(SolicitudReparacion.SYNC_CONSUMAN);
                        reader.endObject();
                        aSolicitud.setEquipment(anEquipo);
                        aSolicitud.setSolicitante(aPersonal);
                        aSolicitud.setNivel_de_urgencia(aLevelUrgency);
                        // Requests are only collected at this point; nothing is written until the
                        // whole response has been read.
                        workRequests.add(aSolicitud);
                    }
                    reader.endArray();
                }
                else if (name.equals("errorMessage") && reader.peek() != JsonToken.NULL) {
                    // A non-null error message aborts the sync with that message as its reason,
                    // and any requests already parsed are discarded.
                    String errorMsg = reader.nextString();
                    Log.e("DEVICE_UNAUTHORIZED", errorMsg);
                    throw new UnauthorizedDeviceException(errorMsg);
                }
                else {
                    reader.skipValue();
                }
            }
            // The reader is closed before any inserts, so the database work never overlaps with
            // reading the stream.
            reader.close();
            for (SolicitudReparacion reparacion : workRequests) {
                // Each request is inserted before its own states and comments, in that order,
                // request by request.
                adapters[0].insert(reparacion);
                for (WorkRequestState aState : reparacion.getWorkRequestStates())
                    adapters[1].insert(aState);

                for (WorkRequestSolutionComment solutionComment : reparacion.getSolutionComments())
                    adapters[2].insert(solutionComment);
            }
            return true;
        }catch(UnauthorizedDeviceException e){
            throw e;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" so logging does not fail.
            Log.e("SyncWR", String.valueOf(e.getMessage()));
            return false;
        }
    }


    /**
     * Reads an array of state objects starting at the reader's current position and keeps only
     * entries with a positive workRequestId. For example, an entry with workRequestId 0 is read
     * fully and then dropped.
     */
    private ArrayList<WorkRequestState> readWorkRequestState(JsonReader reader) throws Exception{
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try{
            reader.beginArray();
            ArrayList<WorkRequestState> list = new ArrayList<WorkRequestState>();
            while (reader.hasNext()) {
                reader.beginObject();

                WorkRequestState aItem = new WorkRequestState();
                while (reader.hasNext()) {
                    String subNameJSON = reader.nextName();
                    if (subNameJSON.equalsIgnoreCase("id")) {
                        aItem.setId(reader.nextInt());
                    } else if (subNameJSON.equalsIgnoreCase("workRequestId")) {
                        aItem.setWorkRequestId(reader.nextInt());
                    }else if (subNameJSON.equalsIgnoreCase("state")) {
                        // The description and the id below are written into the object returned by
                        // getState(), not into aItem itself.
                        aItem.getState().setDescription( reader.nextString());
                    }
                    else if (subNameJSON.equalsIgnoreCase("stateId")) {
                        aItem.getState().setId(reader.nextInt());
                    }
                    else if ((subNameJSON.equalsIgnoreCase("date") && reader.peek() != JsonToken.NULL)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dt.parse(reader.nextString()));
                        aItem.setDate( cal);
                    }else if ((subNameJSON.equalsIgnoreCase("user") && reader.peek() != JsonToken.NULL)) {
                        aItem.setUser( reader.nextString());
                    }

                    else {
                        //se ignoran los otros valores del detalle
                        reader.skipValue();
                    }
                }
                // Must follow the inner loop, so each state object is fully consumed before the
                // next array element.
                reader.endObject();
                if(aItem.getWorkRequestId() > 0)
                    list.add(aItem);
            }
            reader.endArray();
            return list;
        }catch(Exception ex){
            // Rethrown unchanged; synchronize catches it and returns false.
            throw ex;
        }
    }

    /**
     * Reads the comments array the same way as the states, keeping only workRequestId and
     * observations. Entries whose workRequestId is not positive are dropped.
     */
    private ArrayList<WorkRequestSolutionComment> readSolutionCommment(JsonReader reader) throws Exception{
        try{
            reader.beginArray();
            ArrayList<WorkRequestSolutionComment> list = new ArrayList<>();
            while (reader.hasNext()) {
                reader.beginObject();

                WorkRequestSolutionComment aItem = new WorkRequestSolutionComment();
                while (reader.hasNext()) {
                    String subNameJSON = reader.nextName();
                    if (subNameJSON.equalsIgnoreCase("workRequestId")) {
                        aItem.setWorkRequestId(reader.nextInt());
                    }
                    else if (subNameJSON.equalsIgnoreCase("observations")) {
                        aItem.setComment(reader.nextString());
                    }

                    else {
                        //se ignoran los otros valores del detalle
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // An entry without a usable workRequestId is read fully but not kept.
                if(aItem.getWorkRequestId() > 0)
                    list.add(aItem);
            }
            reader.endArray();
            return list;
        }catch(Exception ex){
            throw ex;
        }
    }

}
