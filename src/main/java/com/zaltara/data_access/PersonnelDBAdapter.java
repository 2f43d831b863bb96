/*
 * Keeps a local copy of personnel in the personal table: id, a key, a display description and a
 * type id. Inserts and updates build the description from surnames and given names, while reads
 * return only that combined text plus the key and, for a single lookup, a type object holding just
 * its id. getAllPersonal returns every row as base Entidad values. Each reader closes its cursor
 * in finally, and every method rethrows failures as plain Exceptions carrying the original
 * message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Entidad;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.Personal;

import java.util.ArrayList;

public class PersonnelDBAdapter extends DBAdapterBase {
    public PersonnelDBAdapter(Context pContext) { super(pContext); }

    /**
     * Returns null for an unknown id; pId must be non-null because it is bound through toString.
     */
    public Personal getpersonalById(Integer pId) throws Exception {
        Personal lResult = null;
        Cursor lCursor = null;
        try {
            String lSql  = "SELECT " +
                            "e.id," +
                            "e.clave," +
                            "e.descripcion," +
                            "e.id_tipo "+
                        "FROM personal e "+
                        "WHERE e.id=? ";

            String[] lArgs = {pId.toString()};
            lCursor = mDb.rawQuery(lSql,lArgs);

            if (lCursor.moveToFirst()) {
                lResult = new Personal();

                lResult.setId(lCursor.getInt(0));
                lResult.setClave(lCursor.getString(1));
                lResult.setDescripcion(lCursor.getString(2));

                // Only the type id comes from the row; the type description is set to an empty
                // string and is not looked up.
                Parametro lTipo = new Parametro();
                lTipo.setId(lCursor.getInt(3));
                lTipo.setDescripcion("");

                lResult.setTipo(lTipo);
            }
        }
        catch (Exception e) { throw new Exception("Error en getpersonalById(): " + e.getMessage()); }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    @Override
    public void insert(Object... pParams) throws Exception {
        try {
            // Expects a Personal first argument with a non-null type; a null type throws
            // NullPointerException at getTipo().getId(), which is wrapped below.
            Personal lPersona = (Personal) pParams[0];
            ContentValues lRow = new ContentValues();

            lRow.put("id", lPersona.getId());
            lRow.put("id_tipo", lPersona.getTipo().getId());
            // Apellidos "A" and nombres "B" are stored as "A, B"; a null part appears as the text
            // null, since Java string concatenation writes null that way.
            lRow.put("descripcion", lPersona.getApellidos() + ", " + lPersona.getNombres());
            lRow.put("clave", lPersona.getClave());

            mDb.insert("personal", null, lRow);
        } catch (Exception ex) {
            throw new Exception("Error en insertarPersonal: " + ex.getMessage());
        }
    }

    public void update(Personal pPersonal) throws Exception{
        try {
            ContentValues lRow = new ContentValues();

            lRow.put("descripcion",pPersonal.getApellidos() + ", " + pPersonal.getNombres());
            lRow.put("id_tipo", pPersonal.getTipo().getId());
            lRow.put("clave", pPersonal.getClave());

            // The id is concatenated rather than bound, and because it is not in the row it is
            // never rewritten.
            String where = "id=" + pPersonal.getId();
            mDb.update("personal", lRow, where, null);
        } catch (Exception ex) {
            throw new Exception("Error en updatePersonal: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer pId) throws Exception{
        try {
            String where = "id=" + pId;
            mDb.delete("personal", where, null);
        } catch (Exception ex) {
            throw new Exception("Error en deletePersonal: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception{
        try {
            // A null where clause makes SQLiteDatabase.delete remove every row.
            mDb.delete("personal", null, null);
        } catch (Exception ex) {
            throw new Exception("Error en cleanTable: " + ex.getMessage());
        }
    }

    public ArrayList<Entidad> getAllPersonal() throws Exception {
        ArrayList<Entidad> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            // The OR 1=1 term makes the filter true for every row, so all personnel are returned
            // whatever id_tipo value is bound.
            String lSql  = "SELECT " +
                            "e.id," +
                            "e.clave," +
                            "e.descripcion " +
                            "FROM personal e " +
                            "WHERE id_tipo = ? or 1=1 ";

            String[] lArgs = {"1080"};
            lCursor = mDb.rawQuery(lSql,lArgs);

            // Each row fills only id, key and description; the type stays unset on the returned
            // objects.
            while (lCursor.moveToNext()) {
                Personal lTmp = new Personal();
                lTmp.setId(lCursor.getInt(0));
                lTmp.setClave(lCursor.getString(1));
                lTmp.setDescripcion(lCursor.getString(2));
                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getAllPersonal(): " + e.getMessage());
        }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Personnel keep no sync state here: selectAllNoSync returns null and updateSyncState does
     * nothing.
     */
    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception { return null; }
    @Override
    public void updateSyncState(int value, int id) throws Exception{}
}
