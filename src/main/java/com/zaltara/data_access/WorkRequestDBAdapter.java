/*
 * Reads rows of the solicitud_reparacion table into SolicitudReparacion objects and writes them
 * back, using the database handle mDb and context mCtx inherited from DBAdapterBase. Every read
 * appends a WHERE clause to the shared sqlSelect join and turns each cursor row into an object
 * through cargarObjeto. Some list reads then attach the latest state from
 * WorkRequestStateDBAdapter, and the by-id read attaches attachments from AttachmentBAdapter.
 * Writes go through insert, update and small single-purpose column updates, and insert and update
 * also write the request's attachments. The sync_state column links them: cleanTable deletes only
 * rows where it is 0, selectAllNoSync reads rows where it is not 0, and darBaja, updateConformidad
 * and updateSyncState change it.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Adjunto;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Layout;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.Personal;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.entities.Usuario;
import com.zaltara.utils.DateUtil;

import java.util.ArrayList;
import java.util.UUID;

public class WorkRequestDBAdapter extends DBAdapterBase {

    /**
     * Shared SELECT plus joins that every read extends with a WHERE, so each column name
     * cargarObjeto looks up must appear here under that exact name or alias. The equipment and
     * layout tables use inner JOINs, so a request whose equipment row, or that equipment's layout
     * row, is missing is left out of every result. The other joins are LEFT OUTER, so urgency,
     * requester, manager and user columns come back NULL when there is no match. The string ends
     * with a space so the appended clauses attach cleanly.
     */
    private final String sqlSelect = " SELECT " +
        "s.id," +
        "s.fecha_alta," +
        "s.fecha_baja," +
        "s.numero," +
        "s.id_nivel_urgencia," +  // valor de la tabla parametro, se muestra en nivel_urgencia
        "s.id_solicitante," + // id de la persona que solicita la reparación (tabla personal)
        "sol.descripcion as solicitante," +
        "s.fecha_generacion," +
        "s.fecha_planificada," +
        "s.fecha_requerida," +
        "guid," +
        "s.associatedVoucherId," +
        "s.id_equipo," +  // id del equipo (tabla equipo)
        "eq.clave as clave_equipo," +
        "eq.descripcion as equipo," +
        "s.id_nivel_urgencia," +
        "nu.descripcion as nivel_urgencia," +
        "s.observacion," +
        "s.sync_state," +
        "s.idOT," +
        "ly.path AS layout," +
        "ges.descripcion AS manager," +
        "s.managerId, " +
        "s.conforme, " +
        "s.esta_conforme, " +
        "s.observaciones_conformidad, " +
        "s.rating_conformidad, " +
        "ot_cerrada, " +
        "eq.id_layout, " +
        "us.tipoDocumento," +
        "us.documento," +
        "us.telefono," +
        "us.email," +
        "us.nombres_personal," +
        "us.apellidos_personal, " +
        "s.id_usuario, " +
        "s.observacion_autorizacion " +
        " FROM solicitud_reparacion s " +
        " LEFT OUTER JOIN parametro nu on nu.id = s.id_nivel_urgencia " +
        " LEFT OUTER JOIN personal sol on sol.id = s.id_solicitante " +
        " LEFT OUTER JOIN personal ges on ges.id = s.managerId " +
        " JOIN equipo eq on eq.id = s.id_equipo " +
        " JOIN layout ly on ly.id = eq.id_layout " +
        " LEFT OUTER JOIN Usuario us on us.id = s.id_usuario ";

    /**
     * constructor
     * @param ctx
     */
    public WorkRequestDBAdapter(Context ctx){super(ctx);}

    /**
     * Obtieme el último id insertado
     * @return
     * @throws Exception
     */
    public int getUltimoId()throws Exception {

        // Starts at 0 so that an empty table returns 0.
        int result = 0;
        Cursor mCursor = null;
        try {
            String sql = "SELECT max(id) as ultimo from solicitud_reparacion";

            mCursor = mDb.rawQuery(sql, null);

            // An aggregate without GROUP BY returns one row even on an empty table, so moveToFirst
            // succeeds there and the NULL check on max(id) is what catches the empty case.
            if(mCursor.moveToFirst() && !mCursor.isNull(mCursor.getColumnIndex("ultimo")))
                result = mCursor.getInt(mCursor.getColumnIndex("ultimo"));

        } catch (Exception ex) {
            // Only the message of the original error is kept; the wrapper is a plain Exception, so
            // callers cannot tell the original exception type.
            throw new Exception("Error en getUltimoId(): " + ex.getMessage());
        } finally {
            // Runs on every path, including when rawQuery itself threw and mCursor is still null.
            if(mCursor != null) mCursor.close();
        }
        return result;
    }

    /**
     * Reads min(id) into result, which stays 0 on an empty table, and then returns the value of
     * the conditional on the last line: 0 for any positive minimum and the minimum itself
     * otherwise, so a minimum of 5 gives 0 and a minimum of -3 gives -3.
     */
    public int getPrimerId()throws Exception {

        int result = 0;
        Cursor mCursor = null;
        try {
            String sql = "SELECT min(id) as ultimo from solicitud_reparacion ";

            mCursor = mDb.rawQuery(sql, null);

            if(mCursor.moveToFirst() && !mCursor.isNull(mCursor.getColumnIndex("ultimo")))
                result = mCursor.getInt(mCursor.getColumnIndex("ultimo"));

        } catch (Exception ex) {
            throw new Exception("Error en getPrimerId(): " + ex.getMessage());
        } finally {
            if(mCursor != null) mCursor.close();
        }
        return (result > 0)? 0 : result;
    }

    /**
     * Limpia la tabla solicitud reparaciones.
     * No borra las pendientes de sincronizar
     * @throws Exception
     */
    @Override
    public void cleanTable() throws Exception {
        try {
            // Only rows whose sync_state is exactly 0 go; rows with any other value are kept, and
            // so are rows with NULL, because NULL = 0 is not true in SQL.
            mDb.delete("solicitud_reparacion", "sync_state = 0", null);
        } catch(Exception ex) {
            throw new Exception("Solicitud: error en cleanTable: " + ex.getMessage());
        }
    }

    /**
     * Returns null when no row matches, which includes a row dropped by the inner joins on
     * equipment and layout; otherwise the mapped request with its attachments. A null _IdSolicitud
     * fails in toString and surfaces as the wrapped Exception.
     */
    public SolicitudReparacion getSolicitudReparacionById(Integer _IdSolicitud) throws Exception{

        SolicitudReparacion item = null;
        Cursor mCursor = null;

        try{
            String sql = sqlSelect + " WHERE s.id=? ";

            String[] selectionArgs = {_IdSolicitud.toString()};
            mCursor = mDb.rawQuery(sql, selectionArgs);

            if(mCursor.moveToFirst()){

                // Only the first row is mapped, since the WHERE on s.id is expected to match at
                // most one request.
                item = cargarObjeto(mCursor);

                //cargar los adjuntos de la solicitud
                item.setAdjuntos(new AttachmentBAdapter(mCtx).getAdjuntoByEntidad(item.getId(),Adjunto.TipoEntidad.Solicitud));
            }
        } catch (Exception ex) {
            throw new Exception("Error en getSolicitudReparacionById: " + ex.getMessage());
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return item;
    }

    /**
     * Builds one SolicitudReparacion from the cursor's current row without moving the cursor, so
     * callers position it first. Every column is found by name, relying on the names and aliases
     * in sqlSelect. Optional parts such as requester, manager, urgency and user are left unset
     * when their id column is NULL.
     */
    private SolicitudReparacion cargarObjeto(Cursor mCursor){

        SolicitudReparacion solicitudReparacionActual;
        solicitudReparacionActual = new SolicitudReparacion();

        solicitudReparacionActual.setId(mCursor.getInt(mCursor.getColumnIndex("id")));

        // A NULL guid gets a fresh random UUID, so the object always has one, but the value
        // differs on each read while the column stays NULL; a non-null string that is not a valid
        // UUID makes UUID.fromString throw IllegalArgumentException.
        if(!mCursor.isNull(mCursor.getColumnIndex("guid")))
            solicitudReparacionActual.setGUID(UUID.fromString(mCursor.getString(mCursor.getColumnIndex("guid"))));
        else
            solicitudReparacionActual.setGUID(UUID.randomUUID());

        solicitudReparacionActual.setFechaAlta(DateUtil.stringToDate(mCursor.getString(mCursor.getColumnIndex("fecha_alta"))));

        if(!mCursor.isNull(mCursor.getColumnIndex("fecha_baja")))
            solicitudReparacionActual.setFechaBaja(DateUtil.stringToDate(mCursor.getString(mCursor.getColumnIndex("fecha_baja"))));

        solicitudReparacionActual.setNumero(mCursor.getInt(mCursor.getColumnIndex("numero")));

        // With the LEFT JOIN on personal, a requester id with no matching person still yields a
        // Personal with that id and a null description.
        if(!mCursor.isNull(mCursor.getColumnIndex("id_solicitante"))) {
            Personal solicitante = new Personal();
            solicitante.setId(mCursor.getInt(mCursor.getColumnIndex("id_solicitante")));
            solicitante.setDescripcion(mCursor.getString(mCursor.getColumnIndex("solicitante")));
            solicitudReparacionActual.setSolicitante(solicitante);
        }

        //Manager
        if(!mCursor.isNull(mCursor.getColumnIndex("managerId"))) {
            // The manager name comes from the second personal join, aliased ges, so it is null
            // when managerId points to no person row.
            solicitudReparacionActual.setManager(mCursor.getString(mCursor.getColumnIndex("manager")));
            solicitudReparacionActual.setManagerId(mCursor.getInt(mCursor.getColumnIndex("managerId")));
        }

        if(!mCursor.isNull(mCursor.getColumnIndex("associatedVoucherId"))){
            solicitudReparacionActual.setAssociatedVoucherId(mCursor.getInt(mCursor.getColumnIndex("associatedVoucherId")));
        }

        if(!mCursor.isNull(mCursor.getColumnIndex("fecha_planificada"))){
            solicitudReparacionActual.setFecha_planificada(DateUtil.stringToDate(mCursor.getString(mCursor.getColumnIndex("fecha_planificada"))));
        }

        solicitudReparacionActual.setFecha_generacion(DateUtil.stringToDate(mCursor.getString(mCursor.getColumnIndex("fecha_generacion"))));
        solicitudReparacionActual.setFecha_requerida(DateUtil.stringToDate(mCursor.getString(mCursor.getColumnIndex("fecha_requerida"))));

        //cargar equipo
        Equipment equipo = new Equipment();
        // Equipment is built without a NULL check because the inner JOIN on equipo guarantees
        // every returned row has one.
        equipo.setId(mCursor.getInt(mCursor.getColumnIndex("id_equipo")));
        equipo.setClave(mCursor.getString(mCursor.getColumnIndex("clave_equipo")));
        equipo.setDescripcion(mCursor.getString(mCursor.getColumnIndex("equipo")));

        //Layout/Plano
        Layout layoutActual = new Layout();
        // The layout id is read as a string even though it comes from the equipment row, and the
        // same value is also stored on the request as its equipment layout id.
        layoutActual.setId(mCursor.getString(mCursor.getColumnIndex("id_layout")));
        layoutActual.setPath(mCursor.getString(mCursor.getColumnIndex("layout")));
        equipo.setLayout(layoutActual);
        solicitudReparacionActual.setEquipmentLayoutId(layoutActual.getId());
        solicitudReparacionActual.setEquipment(equipo);

        if(!mCursor.isNull(mCursor.getColumnIndex("id_nivel_urgencia"))) { //cargar nivel de urgencia
            Parametro nivelUrgencia = new Parametro();
            nivelUrgencia.setId(mCursor.getInt(mCursor.getColumnIndex("id_nivel_urgencia")));
            nivelUrgencia.setDescripcion(mCursor.getString(mCursor.getColumnIndex("nivel_urgencia")));
            solicitudReparacionActual.setNivel_de_urgencia(nivelUrgencia);
        }

        //usuario asociado a la solicitud
        if(!mCursor.isNull(mCursor.getColumnIndex("id_usuario"))) {
            Usuario u = new Usuario();
            u.setId(mCursor.getInt(mCursor.getColumnIndex("id_usuario")));
            u.setTipoDocumento(mCursor.getString(mCursor.getColumnIndex("tipoDocumento")));
            u.setDocumento(mCursor.getString(mCursor.getColumnIndex("documento")));
            u.setTelefono(mCursor.getString(mCursor.getColumnIndex("telefono")));
            u.setEmail(mCursor.getString(mCursor.getColumnIndex("email")));
            u.setNombres_personal(mCursor.getString(mCursor.getColumnIndex("nombres_personal")));
            u.setApellidos_personal(mCursor.getString(mCursor.getColumnIndex("apellidos_personal")));
            // The user's configuration list starts empty, since no configuration columns are part
            // of this query.
            u.setSystemConfiguration(new ArrayList<>());
            solicitudReparacionActual.setUsuario(u);
        }

        solicitudReparacionActual.setObservacion(mCursor.getString(mCursor.getColumnIndex("observacion")));

        // The SQLite cursor returns 0 from getInt and getFloat on a NULL column, so NULL
        // sync_state, idOT and rating values load as 0.
        solicitudReparacionActual.setSyncState(mCursor.getInt(mCursor.getColumnIndex("sync_state")));

        solicitudReparacionActual.setIdOT(mCursor.getInt(mCursor.getColumnIndex("idOT")));

        solicitudReparacionActual.setRatingConformidad(mCursor.getFloat(mCursor.getColumnIndex("rating_conformidad")));

        // Flags are stored as integers and only the value 1 counts as true; 0, NULL and any other
        // number map to false, and this rule applies to conforme, esta_conforme and ot_cerrada.
        solicitudReparacionActual.setConforme(mCursor.getInt(mCursor.getColumnIndex("conforme")) == 1);

        solicitudReparacionActual.setEstaConforme(mCursor.getInt(mCursor.getColumnIndex("esta_conforme")) == 1);

        solicitudReparacionActual.setObservacionesConformidad( mCursor.getString(mCursor.getColumnIndex("observaciones_conformidad")));

        solicitudReparacionActual.setOTCerrada(mCursor.getInt(mCursor.getColumnIndex("ot_cerrada")) == 1);

        solicitudReparacionActual.setObservacionesAutorizacion(mCursor.getString(mCursor.getColumnIndex("observacion_autorizacion")));

        return solicitudReparacionActual;
    }

    /**
     * Obtiene el listado de solicitudes según los filtros indicados
     * @param nivelUrgencia
     * @param equipoId
     * @param estadoActualId estado actual
     * @param numero número de trabajo
     * @param filtro tipo de trabajo (PC, GT o FN)
     * @throws Exception
     * @return
     **/
    public ArrayList<SolicitudReparacion> selectAll(int nivelUrgencia, int equipoId, int estadoActualId, String numero, String filtro) throws Exception {

        ArrayList<SolicitudReparacion> solicitudes = new ArrayList<>();
        Cursor mCursor = null;
        try {
            // The WHERE 1 = 1 base lets every optional filter be appended as AND ... whichever
            // filters are active.
            String where = " WHERE 1 = 1 ";
            // args holds values only for ? placeholders, and only the number filter uses one; the
            // urgency, equipment and state ids are written straight into the SQL as integers. A
            // value of 0 or less turns off the urgency, equipment or state filter, an empty numero
            // skips the number filter, and a null numero throws.
            ArrayList<String> args = new ArrayList<>();

            //filtrado por nivel de urgencia
            if(nivelUrgencia > 0)
                where = " WHERE 1 = 1 " + " AND s.id_nivel_urgencia = " + nivelUrgencia;

            //filtrado por equipo
            if(equipoId > 0) {
                where += " AND s.id_equipo = " + equipoId;
            }

            //Filtro por número de trabajo
            if(!numero.isEmpty()) {
                where += " AND s.numero LIKE ? ";
                // The trailing % makes this a prefix match: numero "12" matches 12, 120 and 1234
                // but not 312.
                args.add(numero + "%");
            }

            //filtro por estado(de menu derecho)
            if(estadoActualId > 0) {
                where += " AND " +
                        "(SELECT state_id FROM work_request_state WHERE " +
                        "state_id IN (1,2,5,6,7,9,11) AND work_request_id = s.id " +
                        "ORDER BY date DESC, id DESC LIMIT 1 ) = " + estadoActualId;
            }

            //Filtrado por tipo de trabajo (por autorización cliente)
            if("PC".equals(filtro)){
                where += " AND esta_conforme IS NULL AND ot_cerrada = 1";
            }else if("GT".equals(filtro)) {
                where += " AND ot_cerrada = 0  AND esta_conforme IS NULL";
            }else if("FN".equals(filtro)){
                where += " AND esta_conforme = 1";
            }

            // By here a positive estadoActualId has added a correlated subquery that takes the
            // newest work_request_state row for the request among the states listed in it, ordered
            // by date then id descending, and matches only when that latest state equals
            // estadoActualId. The filtro codes PC, GT and FN add conditions on esta_conforme and
            // ot_cerrada; any other value, including null, adds none.
            String[] selectionArgs = args.toArray(new String[0]);
            String sql = sqlSelect + where + " ORDER BY s.fecha_generacion DESC ";

            mCursor = mDb.rawQuery(sql, selectionArgs);

            while(mCursor.moveToNext()) {
                // Each row costs one extra state lookup through a new WorkRequestStateDBAdapter;
                // unlike getSolicitudReparacionById, attachments are not loaded here.
                SolicitudReparacion item = cargarObjeto(mCursor);

                //CARGAR ESTADO ACTUAL
                item.setState(new WorkRequestStateDBAdapter(mCtx).getStateByWorkRequestId(item.getId()));

                solicitudes.add(item);
            }

        } catch (Exception ex) {
            throw new Exception("Error en selectAllSolicitudReparacion: " + ex.getMessage());
        }finally {
            if(mCursor != null) mCursor.close();
        }
        return solicitudes;
    }

    /**
     * Lists requests whose work order is closed (ot_cerrada = 1), whose idOT is not NULL and whose
     * conforme is still NULL, newest generation date first, each with its current state attached.
     * A positive idLastSync keeps only ids above it, so 10 returns ids from 11; 0 or less returns
     * every such row. The alias is written S in two conditions, and SQLite matches table names and
     * aliases without regard to case, so S.conforme refers to the same table as s.
     */
    public ArrayList<SolicitudReparacion> selectAllPendienteConformidad(int idLastSync) throws Exception {

        ArrayList<SolicitudReparacion> solicitudes = new ArrayList<>();
        Cursor mCursor = null;
        try {

            String where =  (idLastSync > 0)?
                    " WHERE ot_cerrada = 1 AND S.conforme IS NULL AND s.idOT IS NOT NULL  AND s.id > " + idLastSync :
                    " WHERE ot_cerrada = 1 AND S.conforme IS NULL AND s.idOT IS NOT NULL ";

            String[] selectionArgs = {};
            String sql = sqlSelect + where + " ORDER BY s.fecha_generacion DESC ";

            mCursor = mDb.rawQuery(sql, selectionArgs);

            while(mCursor.moveToNext()) {
                SolicitudReparacion item = cargarObjeto(mCursor);

                //CARGAR ESTADO ACTUAL
                item.setState(new WorkRequestStateDBAdapter(mCtx).getStateByWorkRequestId(item.getId()));

                solicitudes.add(item);
            }

        } catch (Exception ex) {
            throw new Exception("Error en selectAllSolicitudReparacion: " + ex.getMessage());
        }finally {
            if(mCursor != null) mCursor.close();
        }
        return solicitudes;
    }

    /**
     * Returns every request that survives the joins in sqlSelect, newest generation date first,
     * each with its current state attached; there is no sync_state filter, so rows marked by
     * darBaja are included.
     */
    public ArrayList<SolicitudReparacion> selectAllClaims() throws Exception {

        ArrayList<SolicitudReparacion> solicitudes = new ArrayList<>();
        Cursor mCursor = null;
        try {

            String where = " WHERE 1 = 1";

            String[] selectionArgs = {};
            String sql = sqlSelect + where + " ORDER BY s.fecha_generacion DESC ";

            mCursor = mDb.rawQuery(sql, selectionArgs);

            while(mCursor.moveToNext()) {
                SolicitudReparacion item = cargarObjeto(mCursor);

                //CARGAR ESTADO ACTUAL
                item.setState(new WorkRequestStateDBAdapter(mCtx).getStateByWorkRequestId(item.getId()));

                solicitudes.add(item);
            }

        } catch (Exception ex) {
            throw new Exception("Error en selectAllSolicitudReparacion: " + ex.getMessage());
        }finally {
            if(mCursor != null) mCursor.close();
        }
        return solicitudes;
    }

    /**
     * inserta una nueva solicitud
     * @param datos
     * @throws Exception
     */
    @Override
    public void insert(Object... datos) throws Exception {

        try {

            // Only the first argument is used and it must be a SolicitudReparacion; another type
            // throws ClassCastException and an empty call throws ArrayIndexOutOfBoundsException,
            // both rewrapped below as Exception.
            SolicitudReparacion item = (SolicitudReparacion) datos[0];

            ContentValues args = new ContentValues();
            // The id comes from the caller and is not generated by SQLite, so the same id also
            // tags the attachments inserted at the end.
            args.put("id", item.getId());

            if(item.getGUID() != null)
                args.put("guid", String.valueOf(item.getGUID()));
            else
                args.putNull("guid");

            if(item.getPlanta() == null)
                args.putNull("id_planta");
            else
                args.put("id_planta", item.getPlanta().getId());

            args.put("fecha_alta", DateUtil.dateToString(item.getFechaAlta()));

            //comprobar si tiene fecha de baja
            if(item.getFechaBaja() == null)
                args.putNull("fecha_baja");
            else
                args.put("fecha_baja", DateUtil.dateToString(item.getFechaBaja()));

            //si tiene valor en managerId, setear dicho valor
            if(item.getManagerId() > 0)
                args.put("managerId", item.getManagerId());
            else{
                // A managerId of 0 or less is stored as NULL, which cargarObjeto reads back as no
                // manager.
                args.putNull("managerId");
            }

            // usuario, solicitante and equipment are dereferenced directly, so each must be set or
            // the insert fails with a wrapped NullPointerException.
            args.put("id_usuario", item.getusuario().getId());
            args.put("numero", item.getNumero());
            args.put("id_solicitante", item.getSolicitante().getId());
            args.put("fecha_generacion", DateUtil.dateToString(item.getFecha_generacion()));
            args.put("fecha_requerida", DateUtil.dateToString(item.getFecha_requerida()));
            args.put("id_equipo", item.getEquipment().getId());

            // A missing planned date or urgency leaves that column out of the insert, so it takes
            // the column default.
            if(item.getFecha_planificada() != null)
                args.put("fecha_planificada", DateUtil.dateToString(item.getFecha_planificada()));

            if(item.getNivel_de_urgencia() != null && item.getNivel_de_urgencia().getId() > 0)
                args.put("id_nivel_urgencia", item.getNivel_de_urgencia().getId());

            // A null observation is stored as an empty string, so it reads back as empty, not
            // null.
            if(item.getObservacion() == null)
                args.put("observacion", "");
            else
                args.put("observacion", item.getObservacion());

            // The four conformity columns are written only when the request already has a
            // conformity answer; otherwise they are omitted and take their column defaults.
            if(item.getEstaConforme()) {
                args.put("rating_conformidad", item.getRatingConformidad());
                args.put("conforme", item.getConforme());
                args.put("esta_conforme", item.getEstaConforme());
                args.put("observaciones_conformidad", item.getObservacionesConformidad());
            }

            // ContentValues stores a boolean as 1 or 0, which matches the == 1 check in
            // cargarObjeto.
            args.put("ot_cerrada", item.tieneOTCerrada());
            args.put("sync_state", item.getSyncState());
            args.put("idOT", item.getIdOT());

            if(item.getObservacionesAutorizacion() == null)
                args.put("observacion_autorizacion", "");
            else
                args.put("observacion_autorizacion", item.getObservacionesAutorizacion());

            if(item.getAssociatedVoucherId() > 0)
                args.put("associatedVoucherId", item.getAssociatedVoucherId());

            // SQLiteDatabase.insert reports a constraint failure by returning -1 instead of
            // throwing, and the result is not checked, so the attachment inserts below still run
            // when this row was not written.
            mDb.insert("solicitud_reparacion", null, args);

            //insertar los adjuntos
            AttachmentBAdapter adjuntoAdapter = new AttachmentBAdapter(mCtx);
            // Each attachment is given the request id before insertion so getAdjuntoByEntidad can
            // find it later; a null attachment list throws.
            for(Adjunto a : item.getAdjuntos()){
                a.setIdEntidad(item.getId());
                adjuntoAdapter.insert(a);
            }

        } catch(Exception ex) {
            throw new Exception("Error en insertarSolicitudReparacion: " + ex.getMessage());
        }
    }

    /**
     * actualiza la solicitud
     * @param solicitud
     * @throws Exception
     */
    public void update(SolicitudReparacion solicitud) throws Exception {

        try {
            ContentValues cv = new ContentValues();

            if(solicitud.getPlanta() == null)
                cv.putNull("id_planta");
            else
                cv.put("id_planta", solicitud.getPlanta().getId());

            // Requester and equipment are dereferenced directly, so both must be set or the update
            // fails with a wrapped NullPointerException.
            cv.put("id_solicitante", solicitud.getSolicitante().getId());
            cv.put("fecha_requerida", DateUtil.dateToString(solicitud.getFecha_requerida()));

            // A null urgency leaves the stored value as it is, while a non-null one is written
            // even when its id is 0, whereas insert skips ids of 0 or less.
            if(solicitud.getNivel_de_urgencia() != null) {
                cv.put("id_nivel_urgencia", solicitud.getNivel_de_urgencia().getId());
            }

            cv.put("id_equipo", solicitud.getEquipment().getId());
            // Unlike insert, a null observation is written here as NULL.
            cv.put("observacion", solicitud.getObservacion());
            cv.put("sync_state", solicitud.getSyncState());
            cv.put("idOT", solicitud.getIdOT());

            // Only the columns set above change; number, GUID, manager, user, conformity fields
            // and every date except fecha_requerida keep their stored values. An id that matches
            // no row changes nothing and raises no error.
            mDb.update("solicitud_reparacion", cv, "id=" + solicitud.getId(), null);

            //actualizar los adjuntos
            AttachmentBAdapter adjuntoAdapter = new AttachmentBAdapter(mCtx);
            // Attachments are replaced as a set: every stored one for this request is deleted
            // first, then the in-memory list is inserted again, skipping any whose sync state is
            // SYNC_CONSUMAN, so those are not put back.
            adjuntoAdapter.deleteAll(solicitud.getId(), Adjunto.TipoEntidad.Solicitud);
            for(Adjunto a : solicitud.getAdjuntos()) {

                if(a.getSyncState() != Adjunto.AttachSyncState.SYNC_CONSUMAN) {
                    // Each reinserted attachment is set to SYNC_READY_SYNC on the object itself,
                    // so the objects in the caller's list change too.
                    a.setSyncState(Adjunto.AttachSyncState.SYNC_READY_SYNC);
                    adjuntoAdapter.insert(a);
                }
            }
        } catch(Exception ex) {
            throw new Exception("Error en updateSolicitudReparacion: " + ex.getMessage());
        }
    }

    /**
     * actualiza la solicitud para indicar su conformidad
     * @throws Exception
     */
    public void updateConformidad(float rating, boolean conforme, String observacion, int idSolicitud) throws Exception {

        try {
            ContentValues cv = new ContentValues();
            cv.put("conforme", conforme);
            cv.put("rating_conformidad", rating);
            // esta_conforme is set to true on every call whatever conforme is, so the request
            // drops out of the PC and GT lists in selectAll and joins FN. Because conforme is then
            // 0 or 1, never NULL, it also leaves selectAllPendienteConformidad.
            cv.put("esta_conforme", true);
            cv.put("observaciones_conformidad", observacion);
            cv.put("sync_state", SolicitudReparacion.SYNC_CONFORMIDAD_ANDROID);

            //actualizar
            mDb.update("solicitud_reparacion", cv, " id= " + idSolicitud, null);
        } catch(Exception ex) {
            throw new Exception("Error en updateConformeSolicitudReparacion: " + ex.getMessage());
        }
    }

    /**
     * Da de baja la solicitud (sin eliminarla realmente)
     * @throws Exception
     */
    public void darBaja(Integer id) throws Exception {

        try {
            ContentValues cv = new ContentValues();
            // Only sync_state changes; selectAll, selectAllClaims and
            // selectAllPendienteConformidad do not filter on it, so the row still shows up there.
            cv.put("sync_state", SolicitudReparacion.SYNC_BORRADA_ANDROID);
            //actualizar
            mDb.update("solicitud_reparacion", cv, "id = " + id, null);
        } catch(Exception ex) {
            throw new Exception("Error en updateSyncStateSolicitudReparacion: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer id) throws Exception {

        try {
            // Unlike darBaja this removes the row itself, and the request's attachments are not
            // touched here.
            mDb.delete("solicitud_reparacion", "id = " + id, null);
        } catch(Exception ex) {
            throw new Exception("Error en updateSyncStateSolicitudReparacion: " + ex.getMessage());
        }
    }

    /**
     * Recupera todas las solicitudes que aún no hayan sido sincronizadas
     * @return
     * @throws Exception
     */
    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {

        ArrayList<Object> solicitudes = new ArrayList<>();
        Cursor mCursor = null;
        try {
            // Rows with NULL sync_state are not returned, because NULL <> 0 is not true in SQL.
            String sql = sqlSelect + " WHERE s.sync_state <> 0";

            mCursor = mDb.rawQuery(sql, null);

            while(mCursor.moveToNext()) {
                SolicitudReparacion item = cargarObjeto(mCursor);
                // Each equipment's layout is cleared before the object is returned, while the
                // request's own equipment layout id keeps the value set in cargarObjeto.
                item.getEquipment().setLayout(null);
                solicitudes.add(item);
            }

        } catch (Exception ex) {
            throw new Exception("Error en selectAllNoSyncSolicitudReparacion: " + ex.getMessage());
        }finally {
            if(mCursor != null) mCursor.close();
        }
        return solicitudes;
    }

    /**
     * Recupera las ordenes de trabajo cargadas a partir del id pasado por parametro
     * toma todas las OT a partir de ese id, excepto las dadas de baja,
     * indistintamente si fueron o no sincronizadas
     * @param idLastSync
     * @return
     * @throws Exception
     */
    public ArrayList<SolicitudReparacion> selectAllSync(int idLastSync) throws Exception {

        ArrayList<SolicitudReparacion> solicitudes = new ArrayList<>();
        Cursor mCursor = null;
        try {
            // The id bound is exclusive, so idLastSync 10 returns ids 11 and up, and rows with
            // sync_state 3 are left out. No ORDER BY is given, so rows come in whatever order
            // SQLite returns, and neither states nor attachments are loaded.
            String where = " WHERE s.id > " + idLastSync + " AND s.sync_state <> 3";

            String sql = sqlSelect + where;

            mCursor = mDb.rawQuery(sql, null);

            while(mCursor.moveToNext()) {
                SolicitudReparacion item = cargarObjeto(mCursor);
                solicitudes.add(item);
            }

        } catch (Exception ex) {
            throw new Exception("Error en selectAllNoSyncSolicitudReparacion: " + ex.getMessage());
        }finally {
            if(mCursor != null) mCursor.close();
        }
        return solicitudes;
    }

    /**
     * Actualiza el estado de sincronización de la solicitud
     * @param newSate
     * @param id
     * @throws Exception
     */
    @Override
    public void updateSyncState(int newSate, int id) throws Exception {
        try {
            ContentValues cv = new ContentValues();
            // The value is written as given; an id that matches no row changes nothing and raises
            // no error.
            cv.put("sync_state", newSate);
            mDb.update("solicitud_reparacion", cv, "id = " + id, null);
        } catch(Exception ex) {
            throw new Exception("Error en updateSyncStateSolicitudReparacion: " + ex.getMessage());
        }
    }
}
