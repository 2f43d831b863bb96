/*
 * Reads and writes the local "equipo" table, turning its rows into Equipment objects and back.
 * Every read builds raw SQL, runs it through the inherited mDb handle, copies the columns into
 * Equipment and its nested Parametro or Layout objects, and closes the cursor in a finally block.
 * Any failure is rethrown as a plain Exception whose message names the method. insert flattens an
 * Equipment and its related parameters into one row, storing -1 and an empty description for unset
 * ones, and the "complete" readers rebuild Parametro objects from those same columns.
 * getAllEquipos also joins the Layout table to attach each equipment's path, and cleanTable
 * empties the table.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Entidad;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Layout;
import com.zaltara.entities.Parametro;

import java.util.ArrayList;

/**
 * Implements the DBAdapterBase contract for the equipo table; every query below goes through the
 * mDb field inherited from that base class.
 */
public class EquipmentDBAdapter extends DBAdapterBase {

    /**
     * The context goes straight to DBAdapterBase.
     */
    public EquipmentDBAdapter(Context _context) {
        super(_context);
    }

    /**
     * Light lookup that fills only id, clave and descripcion and returns null when no row has that
     * id. A null id fails on toString inside the try, so it comes back wrapped like any query
     * error.
     */
    public Equipment getEquipoById(Integer id) throws Exception {
        Cursor cursor = null;
        Equipment equipo = null;
        try {
            String[] parametros = {id.toString()};
            String sql = "" +
                    " SELECT e.id,e.clave,e.descripcion " +
                    " FROM equipo e " +
                    " WHERE e.id=? ";
            // The id is bound to the single ? placeholder, so its text never becomes part of the
            // SQL.
            cursor = mDb.rawQuery(sql, parametros);
            // An empty result leaves moveToFirst false and equipo null; if several rows matched,
            // only the first would be read.
            if (cursor.moveToFirst()) {
                equipo = new Equipment();
                // Positional indexes 0 to 2 follow the SELECT list order (id, clave, descripcion),
                // so reordering that list changes what lands in each field.
                equipo.setId(cursor.getInt(0));
                equipo.setClave(cursor.getString(1));
                equipo.setDescripcion(cursor.getString(2));
            }
        } catch (Exception ex) {
            // Only the message of the caught exception is kept; its type and stack trace are not
            // chained into the new one.
            throw new Exception("Error en getEquipoById(): " + ex.getMessage());
        } finally {
            // Runs on success and on failure; the null check covers a failure raised before
            // rawQuery returned a cursor.
            if (cursor != null)
                cursor.close();
        }
        return equipo;
    }

    /**
     * Full lookup by id that also rebuilds the tipo, planta, sector, ubicacion, grupo funcional
     * and, when valid, estado parameters from the flat row. It returns null when no row matches.
     */
    public Equipment getEquipoByIdComplete(Integer id) throws Exception {
        Cursor cursor = null;
        Equipment equipo = null;
        try {
            String[] parametros = {id.toString()};
            String sql = "" +
                    "" +
                    "SELECT e.id,e.clave,e.descripcion, e.id_tipo_equipo, '' as tipo_equipo,  e.id_planta, descripcion_planta,  e.id_sector, " +
                    "descripcion_sector,  e.id_ubicacion, descripcion_ubicacion,  e.id_grupo_funcional, descripcion_grupo_funcional,  e.id_estado, " +
                    "descripcion_estado  " +
                    "FROM equipo e " +
                    "WHERE e.id = ? ";

            cursor = mDb.rawQuery(sql, parametros);
            if (cursor.moveToFirst()) {
                equipo = new Equipment();
                equipo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                equipo.setClave(cursor.getString(cursor.getColumnIndex("clave")));
                equipo.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion")));

                // Each related value becomes its own Parametro; a slot that insert stored as unset
                // reads back as id -1 with an empty description.
                Parametro oTipo= new Parametro();
                oTipo.setId(cursor.getInt(cursor.getColumnIndex("id_tipo_equipo")));
                oTipo.setDescripcion(cursor.getString(cursor.getColumnIndex("tipo_equipo")));
                equipo.setTipo(oTipo);

                Parametro oPlanta= new Parametro();
                oPlanta.setId(cursor.getInt(cursor.getColumnIndex("id_planta")));
                oPlanta.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_planta")));
                equipo.setPlanta(oPlanta);

                Parametro oSector= new Parametro();
                oSector.setId(cursor.getInt(cursor.getColumnIndex("id_sector")));
                oSector.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_sector")));
                equipo.setSector(oSector);

                Parametro oUbicacion= new Parametro();
                oUbicacion.setId(cursor.getInt(cursor.getColumnIndex("id_ubicacion")));
                oUbicacion.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_ubicacion")));
                equipo.setUbicacion(oUbicacion);

                Parametro oGrupoF= new Parametro();
                oGrupoF.setId(cursor.getInt(cursor.getColumnIndex("id_grupo_funcional")));
                oGrupoF.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_grupo_funcional")));
                equipo.setGrupo_funcional(oGrupoF);

                // estado is attached only for a non-null id above zero. For example, NULL or 0
                // leaves setEstado uncalled, while 3 yields a Parametro with id 3 and the stored
                // descripcion_estado.
                if(!cursor.isNull(cursor.getColumnIndex("id_estado"))&&cursor.getInt(cursor.getColumnIndex("id_estado"))>0) {
                    Parametro oEstado = new Parametro();
                    oEstado.setId(cursor.getInt(cursor.getColumnIndex("id_estado")));
                    oEstado.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_estado")));
                    equipo.setEstado(oEstado);
                }

            }
        } catch (Exception ex) {
            throw new Exception("Error en getEquipoById(): " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return equipo;
    }


    /**
     * Same light lookup as getEquipoById but matched on clave; null is returned when no row has
     * that clave.
     */
    public Equipment getEquipoByClave(String codigo) throws Exception {
        Cursor cursor = null;
        Equipment equipo = null;
        // codigo is bound to the placeholder, so any quotes in it are treated as data rather than
        // SQL.
        String[] parametros = {codigo};
        try {
            String sql = "" +
                    " SELECT e.id,e.clave,e.descripcion " +
                    " FROM equipo e " +
                    " WHERE e.clave=? ";
            cursor = mDb.rawQuery(sql, parametros);
            if (cursor.moveToFirst()) {
                equipo = new Equipment();
                equipo.setId(cursor.getInt(0));
                equipo.setClave(cursor.getString(1));
                equipo.setDescripcion(cursor.getString(2));
            }
        } catch (Exception ex) {
            throw new Exception("Error en getEquipoById(): " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return equipo;
    }


    @Override
    public void insert(Object... objects) throws Exception {
        try {
            Equipment oEquipo = (Equipment) objects[0];
            ContentValues nuevoRegistro = new ContentValues();

            // The equipment's own id is written explicitly, so the row keeps the id it already
            // carries instead of receiving a new one.
            nuevoRegistro.put("id", oEquipo.getId());
            nuevoRegistro.put("id_tipo_equipo", oEquipo.getTipo().getId());
            nuevoRegistro.put("descripcion", oEquipo.getDescripcion());
            nuevoRegistro.put("clave", oEquipo.getClave());
            nuevoRegistro.put("id_layout", oEquipo.getLayout().getId());

            // Only a positive id counts as set. For example, a planta with id 0 is stored as
            // id_planta -1 and descripcion_planta "", and the same rule holds for sector,
            // ubicacion and grupo funcional below.
            if (oEquipo.getPlanta().getId()>0){
                nuevoRegistro.put("id_planta", oEquipo.getPlanta().getId());
                nuevoRegistro.put("descripcion_planta", oEquipo.getPlanta().getDescripcion());
            }else{
                nuevoRegistro.put("id_planta", -1);
                nuevoRegistro.put("descripcion_planta", "");
            }

            if (oEquipo.getSector().getId()>0){
                nuevoRegistro.put("id_sector", oEquipo.getSector().getId());
                nuevoRegistro.put("descripcion_sector", oEquipo.getSector().getDescripcion());
            }else{
                nuevoRegistro.put("id_sector", -1);
                nuevoRegistro.put("descripcion_sector", "");
            }

            if (oEquipo.getUbicacion().getId()>0){
                nuevoRegistro.put("id_ubicacion", oEquipo.getUbicacion().getId());
                nuevoRegistro.put("descripcion_ubicacion", oEquipo.getUbicacion().getDescripcion());
            }else{
                nuevoRegistro.put("id_ubicacion", -1);
                nuevoRegistro.put("descripcion_ubicacion", "");
            }

            if (oEquipo.getGrupo_funcional().getId()>0){
                nuevoRegistro.put("id_grupo_funcional", oEquipo.getGrupo_funcional().getId());
                nuevoRegistro.put("descripcion_grupo_funcional", oEquipo.getGrupo_funcional().getDescripcion());
            }else{
                nuevoRegistro.put("id_grupo_funcional", -1);
                nuevoRegistro.put("descripcion_grupo_funcional", "");
            }

            // With no estado, both estado columns are simply left out of the row, so they keep
            // whatever the table defines for missing values; readers treat NULL or non-positive
            // ids as no estado.
            if (oEquipo.getEstado()!=null) {
                nuevoRegistro.put("id_estado", oEquipo.getEstado().getId());
                nuevoRegistro.put("descripcion_estado", oEquipo.getEstado().getDescripcion());
            }

            nuevoRegistro.put("latitud", oEquipo.getLatitud());
            nuevoRegistro.put("longitud", oEquipo.getLongitud());


            // The row goes into the equipo table in one call, with all the columns gathered above.
            mDb.insert("equipo", null, nuevoRegistro);
        } catch (Exception ex) {
            throw new Exception("Error en insertarEquipo: " + ex.getMessage());
        }

    }

    @Override
    public void delete(Integer id) throws Exception {
    }

    @Override
    public void cleanTable() throws Exception {
        try {
            mDb.delete("equipo", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en CleanTableEquipo: " + ex.getMessage());
        }
    }


    @Override
    public void updateSyncState(int syncState, int id) throws Exception {
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        return null;
    }


    /**
     * Lists equipment with its layout path, optionally limited to layout ids. The inner JOIN means
     * an equipment whose id_layout has no matching Layout row is not returned. An empty layoutes
     * string returns all joined rows, and a null one fails on length() and comes back wrapped.
     */
    public ArrayList<Entidad> getAllEquipos(String layoutes) throws Exception {
        ArrayList<Entidad> entidades = new ArrayList<Entidad>();
        Cursor cursor = null;
        // The SQL has no placeholders, so an empty argument array is passed.
        String[] parametros = {};
        try {
            String strWhere="";
            String sql = "SELECT e.id,e.clave,e.descripcion, LY.Path AS Layout " +
                    "FROM equipo e " +
                    "JOIN Layout LY ON LY.Id = e.id_layout " +
                    "WHERE 1=1 ";
            if (layoutes.length()>0) {
                // layoutes is a comma-separated list of layout ids
                strWhere=" AND e.id_layout IN ( " + layoutes + ") ";
                sql = "SELECT e.id,e.clave,e.descripcion, LY.Path AS Layout " +
                        "FROM equipo e " +
                        "JOIN Layout LY ON LY.Id = e.id_layout " +
                        "WHERE 1=1 "+strWhere+" ";
            }

            cursor = mDb.rawQuery(sql, parametros);
            // moveToNext starts before the first row and walks every row once; no rows gives an
            // empty list, never null.
            while (cursor.moveToNext()) {

                Equipment equipo = new Equipment();
                equipo.setId(cursor.getInt(0));
                equipo.setClave(cursor.getString(1));
                equipo.setDescripcion(cursor.getString(2));

                // The Layout here carries only the path from the join; its other fields stay
                // unset.
                Layout oLayout=new Layout();
                oLayout.setPath(cursor.getString(3));
                equipo.setLayout(oLayout);

                entidades.add(equipo);
            }

        } catch (Exception ex) {
            throw new Exception("Error en getAllEquipos(): " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return entidades;
    }

    /**
     * Lists every equipment with its full parameters, limited to one planta when id_planta is
     * positive. For example, 5 gives "WHERE e.id_planta = 5", while 0 or a negative value adds no
     * WHERE and also returns rows stored with id_planta -1.
     */
    public ArrayList<Entidad> getAllEquiposComplete(int id_planta) throws Exception {
        ArrayList<Entidad> entidades = new ArrayList<Entidad>();
        Cursor cursor = null;
        try {
            String strWhere="";
            if (id_planta>0)
                strWhere=" WHERE e.id_planta = "+String.valueOf(id_planta);

            String sql ="" +
                    "SELECT e.id,e.clave,e.descripcion, e.id_tipo_equipo, '' as tipo_equipo,  e.id_planta, descripcion_planta,  e.id_sector, " +
                    "descripcion_sector,  e.id_ubicacion, descripcion_ubicacion,  e.id_grupo_funcional, descripcion_grupo_funcional,  e.id_estado, " +
                    "descripcion_estado  " +
                    "FROM equipo e " + strWhere;

            // The planta filter is already written into the SQL text, so no selection arguments
            // are passed.
            cursor = mDb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Equipment equipo = new Equipment();
                equipo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                equipo.setClave(cursor.getString(cursor.getColumnIndex("clave")));
                equipo.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion")));

                Parametro oTipo= new Parametro();
                oTipo.setId(cursor.getInt(cursor.getColumnIndex("id_tipo_equipo")));
                oTipo.setDescripcion(cursor.getString(cursor.getColumnIndex("tipo_equipo")));
                equipo.setTipo(oTipo);

                Parametro oPlanta= new Parametro();
                oPlanta.setId(cursor.getInt(cursor.getColumnIndex("id_planta")));
                oPlanta.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_planta")));
                equipo.setPlanta(oPlanta);

                Parametro oSector= new Parametro();
                oSector.setId(cursor.getInt(cursor.getColumnIndex("id_sector")));
                oSector.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_sector")));
                equipo.setSector(oSector);

                Parametro oUbicacion= new Parametro();
                oUbicacion.setId(cursor.getInt(cursor.getColumnIndex("id_ubicacion")));
                oUbicacion.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_ubicacion")));
                equipo.setUbicacion(oUbicacion);

                Parametro oGrupoF= new Parametro();
                oGrupoF.setId(cursor.getInt(cursor.getColumnIndex("id_grupo_funcional")));
                oGrupoF.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_grupo_funcional")));
                equipo.setGrupo_funcional(oGrupoF);

                // Same estado rule as getEquipoByIdComplete: only a non-null id above zero creates
                // the Parametro.
                if(!cursor.isNull(cursor.getColumnIndex("id_estado"))&&cursor.getInt(cursor.getColumnIndex("id_estado"))>0) {
                    Parametro oEstado = new Parametro();
                    oEstado.setId(cursor.getInt(cursor.getColumnIndex("id_estado")));
                    oEstado.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_estado")));
                    equipo.setEstado(oEstado);
                }

                entidades.add(equipo);
            }

        } catch (Exception ex) {
            throw new Exception("Error en getAllEquipos(): " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return entidades;
    }

    /**
     * Returns the rows whose id equals id as a list with full parameters, so the result is empty
     * when nothing matches; the filter uses only id.
     */
    public ArrayList<Entidad> getAllEquiposById(int id, int id_parent) throws Exception {
        ArrayList<Entidad> entidades = new ArrayList<Entidad>();
        Cursor cursor = null;
        String[] parametros = {String.valueOf(id)};
        try {
            String sql ="" +
                    "SELECT e.id,e.clave,e.descripcion, e.id_tipo_equipo, '' as tipo_equipo,  e.id_planta, descripcion_planta,  e.id_sector, " +
                    "descripcion_sector,  e.id_ubicacion, descripcion_ubicacion,  e.id_grupo_funcional, descripcion_grupo_funcional,  e.id_estado, " +
                    "descripcion_estado  " +
                    "FROM equipo e " +
                    "WHERE e.id = ? ";

            cursor = mDb.rawQuery(sql, parametros);
            while (cursor.moveToNext()) {
                Equipment equipo = new Equipment();
                equipo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                equipo.setClave(cursor.getString(cursor.getColumnIndex("clave")));
                equipo.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion")));

                Parametro oTipo= new Parametro();
                oTipo.setId(cursor.getInt(cursor.getColumnIndex("id_tipo_equipo")));
                oTipo.setDescripcion(cursor.getString(cursor.getColumnIndex("tipo_equipo")));
                equipo.setTipo(oTipo);

                Parametro oPlanta= new Parametro();
                oPlanta.setId(cursor.getInt(cursor.getColumnIndex("id_planta")));
                oPlanta.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_planta")));
                equipo.setPlanta(oPlanta);

                Parametro oSector= new Parametro();
                oSector.setId(cursor.getInt(cursor.getColumnIndex("id_sector")));
                oSector.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_sector")));
                equipo.setSector(oSector);

                Parametro oUbicacion= new Parametro();
                oUbicacion.setId(cursor.getInt(cursor.getColumnIndex("id_ubicacion")));
                oUbicacion.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_ubicacion")));
                equipo.setUbicacion(oUbicacion);

                Parametro oGrupoF= new Parametro();
                oGrupoF.setId(cursor.getInt(cursor.getColumnIndex("id_grupo_funcional")));
                oGrupoF.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_grupo_funcional")));
                equipo.setGrupo_funcional(oGrupoF);

                // Unlike the other complete readers, this one checks only for NULL, so a stored
                // estado id of 0 or -1 still produces an estado Parametro with that id.
                if(!cursor.isNull(cursor.getColumnIndex("id_estado"))) {
                    Parametro oEstado = new Parametro();
                    oEstado.setId(cursor.getInt(cursor.getColumnIndex("id_estado")));
                    oEstado.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion_estado")));
                    equipo.setEstado(oEstado);
                }

                // Each row gets its own Equipment and Parametro instances; nothing is shared
                // between list entries.
                entidades.add(equipo);
            }

        } catch (Exception ex) {
            throw new Exception("Error en getAllEquipos(): " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return entidades;
    }

}
