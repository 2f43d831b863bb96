/*
 * Stores and reads the menu permission rows of the permiso table, one row per menu option id with
 * four flags for consult, modify, insert and delete. Flags are written from the Permiso getters
 * and read back as integers, and only the value 1 counts as true.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Permiso;

import java.util.ArrayList;

public class PermisoDBAdapter extends DBAdapterBase {
    public PermisoDBAdapter(Context pContext) { super(pContext); }

    @Override
    public void insert(Object... pParams) throws Exception {
        try {
            Permiso lPermisoUsuario = (Permiso) pParams[0];

            ContentValues lRow = new ContentValues();

            // Boolean values put into ContentValues are stored by SQLite as 1 or 0, which
            // getPermisosUsuario compares against 1.
            lRow.put("idOpcionMenu", lPermisoUsuario.getId_OpcionMenu());
            lRow.put("consultar", lPermisoUsuario.puedeConsultar());
            lRow.put("modificar", lPermisoUsuario.puedeModificar());
            lRow.put("insertar", lPermisoUsuario.puedeInsertar());
            lRow.put("eliminar", lPermisoUsuario.puedeEliminar());

            mDb.insert("permiso", null, lRow);
        } catch (Exception ex) {
            throw new Exception("Error en insertarPermiso: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception{
        try {
            mDb.delete("permiso", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en CleanTablePermiso: " + ex.getMessage());
        }
    }

    /**
     * The query has no where clause, so every permission row in the table is returned, in no set
     * order.
     */
    public ArrayList<Permiso> getPermisosUsuario() throws Exception {
        ArrayList<Permiso> lResult = new ArrayList<>();
        Cursor lCursor = null;

        try {
            String lSql  = " SELECT "+
                    "\tidOpcionMenu, "+
                    "        \tconsultar,"+
                    "\t\t\tmodificar,"+
                    "\t\t\tinsertar,"+
                    "\t\t\teliminar "+
                    " FROM permiso ";

            lCursor = mDb.rawQuery(lSql,null);
            Permiso lTmp;
            while (lCursor.moveToNext()) {
                // Columns are looked up by name, so the tabs and spacing in the SQL text do not
                // matter; a missing column gives index -1, and getInt then throws.
                lTmp  = new Permiso(lCursor.getInt(lCursor.getColumnIndex("idOpcionMenu")),
                        lCursor.getInt(lCursor.getColumnIndex("consultar")) == 1 ,
                        lCursor.getInt(lCursor.getColumnIndex("modificar")) == 1 ,
                        lCursor.getInt(lCursor.getColumnIndex("insertar")) == 1 ,
                        lCursor.getInt(lCursor.getColumnIndex("eliminar")) == 1  );
                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getPermisoUsuario(): " + e.getMessage());
        }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Deleting a single permission and the sync methods do nothing here, and selectAllNoSync
     * returns null.
     */
    @Override
    public void delete(Integer pId) throws Exception{ }
    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception { return null; }
    @Override
    public void updateSyncState(int value, int id) throws Exception{ }

}
