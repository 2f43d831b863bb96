/*
 * Reads and writes attachment rows in the local Adjunto table on the shared mDb handle from
 * DBAdapterBase. Enum fields are stored as integers. Query methods build each row's object through
 * cargarObjeto and always close their cursor. Other methods delete new local rows for an entity,
 * move an entity's attachments to a new entity id, and select rows that are ready to sync. Each
 * failure is rethrown as a plain Exception that carries the original message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Adjunto;

import java.util.ArrayList;

public class AttachmentBAdapter extends DBAdapterBase {

    public AttachmentBAdapter(Context context){
        super(context);
    }

    /**
     * Maps the cursor's current row to an Adjunto, reading each column by name. The three enum
     * columns are used as indexes into values(). A stored number outside an enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private Adjunto cargarObjeto(Cursor c){
        Adjunto adjunto = new Adjunto();
        adjunto.setId(c.getInt(c.getColumnIndex("id")));
        adjunto.setIdEntidad(c.getInt(c.getColumnIndex("id_entidad")));
        adjunto.setTipoEntidad(Adjunto.TipoEntidad.values()[c.getInt(c.getColumnIndex("tipo_entidad"))]);
        adjunto.setTipo(Adjunto.MediaType.values()[c.getInt(c.getColumnIndex("tipo_adjunto"))]);
        adjunto.setDescripcion(c.getString(c.getColumnIndex("descripcion")));
        adjunto.setTamanio(c.getString(c.getColumnIndex("tamanio")));
        adjunto.setPath(c.getString(c.getColumnIndex("path")));
        adjunto.setFileName(c.getString(c.getColumnIndex("filename")));
        adjunto.setFileSize(c.getLong(c.getColumnIndex("filesize")));
        // sync_state is written from getValue() but read back by position in values(). Each
        // constant's value must therefore equal its position for a row to round-trip.
        adjunto.setSyncState(Adjunto.AttachSyncState.values()[c.getInt(c.getColumnIndex("sync_state"))]);
        adjunto.setTipoEntidadOriginal(c.getInt(c.getColumnIndex("tipo_entidad_original")));

        return adjunto;
    }

    /**
     * Returns every attachment of the given entity id, entity type and media type, or an empty
     * list when none match.
     */
    public ArrayList<Adjunto> getAdjuntoByTipoAdjunto( int idEntidad, Adjunto.TipoEntidad tipoEntidad, Adjunto.MediaType mediaType ) throws Exception{
        ArrayList<Adjunto> returnList = new ArrayList<>();
        Cursor c = null;
        try{
            // Enums are bound by ordinal as strings; for example, the third TipoEntidad constant
            // becomes "2".
            String[] args = {String.valueOf(idEntidad),String.valueOf(tipoEntidad.ordinal()),String.valueOf(mediaType.ordinal())};
            c = mDb.rawQuery("SELECT * FROM Adjunto WHERE id_entidad=?  and tipo_entidad=? and tipo_adjunto=?",args);
            while(c.moveToNext()){
                returnList.add(cargarObjeto(c));
            }
        }catch(Exception ex){
            throw new Exception("Error en getAdjuntoByEntidad(): " + ex.getMessage());
        }finally {
            // Closing in finally releases the cursor even when cargarObjeto throws partway through
            // the rows.
            if (c != null) c.close();
        }

        return returnList;

    }

    /**
     * Same as the query above but without the media-type filter, so it returns attachments of
     * every media type for the entity.
     */
    public ArrayList<Adjunto> getAdjuntoByEntidad( int idEntidad, Adjunto.TipoEntidad tipoEntidad ) throws Exception{
        ArrayList<Adjunto> returnList = new ArrayList<>();
        Cursor c = null;
        try{
            String[] args = {String.valueOf(idEntidad),String.valueOf(tipoEntidad.ordinal())};
            c = mDb.rawQuery("SELECT * FROM Adjunto WHERE id_entidad=?  and tipo_entidad=? ",args);
            while(c.moveToNext()){
                returnList.add(cargarObjeto(c));
            }
        }catch(Exception ex){
            throw new Exception("Error en getAdjuntoByEntidad(): " + ex.getMessage());
        }finally {
            if (c != null) c.close();
        }

        return returnList;

    }

    /**
     * params[0] must be an Adjunto; any other type raises ClassCastException, which is rethrown
     * with the wrapper message. The explicit id is stored as given, and the columns match those
     * read by cargarObjeto.
     */
    @Override
    public void insert (Object... params) throws Exception{
        try {
            //Obtenemos el objeto
            Adjunto adjunto = (Adjunto)params[0];

            ContentValues newValues = new ContentValues();
            // Asignamos los valores.
            newValues.put("id", adjunto.getId());
            newValues.put("id_entidad", adjunto.getIdEntidad());
            newValues.put("tipo_entidad", adjunto.getTipoEntidad().ordinal());
            newValues.put("tipo_adjunto", adjunto.getTipo().ordinal());
            newValues.put("descripcion", adjunto.getDescripcion());
            newValues.put("tamanio", adjunto.getTamanio());
            newValues.put("path", adjunto.getPath());
            newValues.put("filename", adjunto.getFileName());
            newValues.put("filesize", adjunto.getFileSize());
            newValues.put("sync_state", adjunto.getSyncState().getValue());
            newValues.put("tipo_entidad_original", adjunto.getTipoEntidadOriginal());

            mDb.insert("Adjunto", null, newValues);
        } catch (Exception ex) {
            throw new Exception("Error en insertar Adjunto: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer id) throws Exception {

    }

    /**
     * Removes only rows still in state SYNC_NUEVA_ANDROID for this entity id and type; rows in any
     * other sync state are kept. With id_entidad 12 and a type ordinal of 2, the clause ends "and
     * id_entidad=12 and tipo_entidad=2".
     */
    public void deleteAll(int id_entidad,Adjunto.TipoEntidad tipo_entidad ) throws Exception {
        try {

            // Borramos los adjuntos nuevos de la entidad especificada.
            mDb.delete("Adjunto", "sync_state = " + Adjunto.AttachSyncState.SYNC_NUEVA_ANDROID.getValue() + " and id_entidad=" + id_entidad + " and tipo_entidad=" + String.valueOf(tipo_entidad.ordinal()), null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteAll Adjunto: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception {
        try{
            // Borramos todos los registros.
            mDb.delete("Adjunto", "", null);
        }catch(Exception ex)
        {
            throw new Exception("Adjunto - error en cleanTable: " + ex.getMessage());
        }
    }

    /**
     * Matches on description, not id, so every row with an equal descripcion is updated. If no row
     * matches, nothing changes and no error is raised.
     */
    public void updateSyncState(int newSyncState, String descripcion) throws Exception {
        try {
            // Establecemos los campos-valores a actualizar.
            ContentValues newValues = new ContentValues();
            newValues.put("sync_state", newSyncState);

            mDb.update("Adjunto",newValues,"descripcion = ?",new String[]{String.valueOf(descripcion)});
        }catch (Exception ex)
        {
            throw new Exception("Error en updateSyncStateAdjunto: "+ ex.getMessage());
        }
    }

    @Override
    public void updateSyncState(int newSyncState,int id) throws Exception {

    }

    /**
     * Moves all attachments of entity oldId to newId and marks them SYNC_READY_SYNC. For example,
     * rows with id_entidad 7 become 31. The filter ignores tipo_entidad, so rows of any entity
     * type sharing oldId move together.
     */
    public void  updateId(int newId, int oldId) throws Exception {
        try {
            ContentValues newValues = new ContentValues();
            newValues.put("id_entidad", newId);
            newValues.put("sync_state", Adjunto.AttachSyncState.SYNC_READY_SYNC.getValue());

            mDb.update("Adjunto",newValues,"id_entidad = " + oldId,null);
        }catch (Exception ex)
        {
            throw new Exception("Error en updateSyncStateAdjunto: "+ ex.getMessage());
        }
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        ArrayList<Object> returnList = new ArrayList<Object>();
        Cursor c = null;
        try{
            String querySelection = "";
            String[] args = {};

            // Selects only rows ready to sync whose entity id is positive and whose path is not
            // the literal '[download]'.
            querySelection = " WHERE path <> '[download]' AND id_entidad > 0 AND sync_state = " + Adjunto.AttachSyncState. SYNC_READY_SYNC.getValue() ;
            c = mDb.rawQuery("SELECT * FROM Adjunto " + querySelection,args);

            while(c.moveToNext()){
                returnList.add(cargarObjeto(c));
            }
        }catch(Exception ex){
            throw new Exception("Error en selectAllNoSync(): " + ex.getMessage());
        }finally {
            if (c != null) c.close();
        }
        return returnList;
    }

}
