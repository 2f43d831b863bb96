/*
 * Maps rows of the parametro table, each a type, a description and four optional string values, to
 * Parametro objects and back. Lookups go by id or by type, and one overload of getParametrosByTipo
 * also narrows the result by any of the four values, treating a blank stored value as a match for
 * any filter. All readers share the same seven-column select and the same column-to-setter
 * mapping, so a column change must be repeated in each of them. Cursors are closed in finally and
 * failures are rethrown as plain Exceptions carrying the original message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Parametro;

import java.util.ArrayList;

public class ParameterDBAdapter extends DBAdapterBase {
    public ParameterDBAdapter(Context pContext) { super(pContext); }

    /**
     * Returns null when no row has the id; pId must be non-null because its toString is called to
     * bind it, and the resulting NullPointerException would be wrapped.
     */
    public Parametro getParametroById(Integer pId) throws Exception {
        Parametro lResult = null;
        Cursor lCursor = null;
        try {
            String lSql  = "SELECT " +
                            "p.id," +
                            "p.tipo," +
                            "p.descripcion," +
                            "p.parametro1," +
                            "p.parametro2," +
                            "p.parametro3," +
                            "p.parametro4 "+
                            " FROM parametro p " +
                            " WHERE p.id=? ";

            String[] lArgs = {pId.toString()};
            lCursor = mDb.rawQuery(lSql,lArgs);

            if (lCursor.moveToFirst()) {
                lResult = new Parametro();

                lResult.setId(lCursor.getInt(0));
                lResult.setTipo(lCursor.getString(1));
                lResult.setDescripcion(lCursor.getString(2));
                lResult.setParametro1(lCursor.getString(3));
                lResult.setParametro2(lCursor.getString(4));
                lResult.setParametro3(lCursor.getString(5));
                lResult.setParametro4(lCursor.getString(6));
            }
        }
        catch (Exception e) { throw new Exception("Error en getParametroById(): " + e.getMessage()); }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Returns every row of the type with no ORDER BY, so row order is whatever SQLite yields; an
     * unknown type gives an empty list.
     */
    public ArrayList<Parametro> getParametroByTipo(String pTipo) throws Exception {
        ArrayList<Parametro> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            String lSql  = "SELECT " +
                                "p.id," +
                                "p.tipo," +
                                "p.descripcion," +
                                "p.parametro1," +
                                "p.parametro2," +
                                "p.parametro3," +
                                "p.parametro4 "+
                            " FROM parametro p " +
                            " WHERE p.tipo=? ";

            String[] lArgs = {pTipo};
            lCursor = mDb.rawQuery(lSql,lArgs);

            while (lCursor.moveToNext()) {
                Parametro lTmp = new Parametro();

                lTmp.setId(lCursor.getInt(0));
                lTmp.setTipo(lCursor.getString(1));
                lTmp.setDescripcion(lCursor.getString(2));
                lTmp.setParametro1(lCursor.getString(3));
                lTmp.setParametro2(lCursor.getString(4));
                lTmp.setParametro3(lCursor.getString(5));
                lTmp.setParametro4(lCursor.getString(6));

                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getParametroById(): " + e.getMessage()); }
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
            // Expects a Parametro as the first argument; the id column is written explicitly, so
            // the caller supplies the key.
            Parametro lParameter = (Parametro) pParams[0];

            ContentValues lRow = new ContentValues();

            lRow.put("id", lParameter.getId());
            lRow.put("tipo", lParameter.getTipo());
            lRow.put("descripcion", lParameter.getDescripcion());
            lRow.put("parametro1", lParameter.getParametro1());
            lRow.put("parametro2", lParameter.getParametro2());
            lRow.put("parametro3", lParameter.getParametro3());
            lRow.put("parametro4", lParameter.getParametro4());

            // A failed insert, such as one with a duplicate id, is reported by a -1 return value
            // rather than an exception, so it does not reach the catch.
            mDb.insert("parametro", null, lRow);
        } catch (Exception ex) {
            throw new Exception("Error en insertarParametro: " + ex.getMessage());
        }
    }

    /**
     * Rewrites every column except id for the row with the object's id; the id is concatenated
     * into the where clause rather than bound.
     */
    public void update(Parametro pParameter) throws Exception{
        try {
            ContentValues lRow = new ContentValues();

            lRow.put("tipo", pParameter.getTipo());
            lRow.put("descripcion",pParameter.getDescripcion());
            lRow.put("parametro1",pParameter.getParametro1());
            lRow.put("parametro2",pParameter.getParametro2());
            lRow.put("parametro3",pParameter.getParametro3());
            lRow.put("parametro4",pParameter.getParametro4());

            String where = "id=" + pParameter.getId();
            mDb.update("parametro", lRow, where, null);
        } catch (Exception ex) {
            throw new Exception("Error en updateParametro: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer pId) throws Exception{
        try {
            // A null id makes the clause "id=null", which deletes nothing.
            String where = "id=" + pId;
            mDb.delete("parametro", where, null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteParametro: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception{
        try {
            // An empty where clause removes all rows of the table.
            mDb.delete("parametro", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en cleanTable: " + ex.getMessage());
        }
    }

    /**
     * Same filter as getParametroByTipo, but the result is sorted by description.
     */
    public ArrayList<Parametro> getParametrosByTipo(String pTipo) throws Exception {
        ArrayList<Parametro> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            String lSql  = "SELECT " +
                                "p.id," +
                                "p.tipo," +
                                "p.descripcion," +
                                "p.parametro1," +
                                "p.parametro2," +
                                "p.parametro3," +
                                "p.parametro4 "+
                            " FROM parametro p " +
                            " WHERE p.tipo=? "+
                            "ORDER BY p.descripcion ";

            String[] lArgs = {pTipo};
            lCursor = mDb.rawQuery(lSql,lArgs);

            while (lCursor.moveToNext()) {
                Parametro lTmp = new Parametro();

                lTmp.setId(lCursor.getInt(0));
                lTmp.setTipo(lCursor.getString(1));
                lTmp.setDescripcion(lCursor.getString(2));
                lTmp.setParametro1(lCursor.getString(3));
                lTmp.setParametro2(lCursor.getString(4));
                lTmp.setParametro3(lCursor.getString(5));
                lTmp.setParametro4(lCursor.getString(6));

                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getParametroById(): " + e.getMessage()); }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Returns rows of the type whose filtered columns either equal the given value or are null or
     * empty, so blank stored values act as wildcards, and a null argument skips that column. For
     * type T with pParametro1 "A" and the rest null, a row with parametro1 'A' or NULL matches and
     * one with 'B' does not. An empty string as a filter matches only blank rows.
     */
    public ArrayList<Parametro> getParametrosByTipo(String pTipo,String pParametro1, String pParametro2, String pParametro3, String pParametro4) throws Exception {
        ArrayList<Parametro> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            String lSql  = "SELECT " +
                                "p.id," +
                                "p.tipo," +
                                "p.descripcion," +
                                "p.parametro1," +
                                "p.parametro2," +
                                "p.parametro3," +
                                "p.parametro4 "+
                            " FROM parametro p " +
                            " WHERE p.tipo=? ";

            // Replaces the base query with one that ends in the parametro1 clause, which gives the
            // same text as appending that clause.
            if (pParametro1 != null) {
                lSql  = "SELECT " +
                            "p.id," +
                            "p.tipo," +
                            "p.descripcion," +
                            "p.parametro1," +
                            "p.parametro2," +
                            "p.parametro3," +
                            "p.parametro4 "+
                        " FROM parametro p " +
                        " WHERE p.tipo=? "  +
                        " AND ( p.parametro1 = ? " +
                        " OR IFNULL(p.parametro1, '') = '' ) ";
            }

            // Arguments are added in the same order as the placeholders are appended (type first,
            // then each non-null filter from 1 to 4), which keeps each ? bound to its own value.
            ArrayList<String> lArgList = new ArrayList<>();
            lArgList.add(pTipo);
            if (pParametro1 != null) {
                lArgList.add(pParametro1);
            }

            if (pParametro2 != null) {
                lSql += " AND ( p.parametro2 = ? " +
                        " OR IFNULL(p.parametro2, '') = '' ) ";
                lArgList.add(pParametro2);
            }

            if (pParametro3 != null) {
                lSql += " AND ( p.parametro3 = ? " +
                        " OR IFNULL(p.parametro3, '') = '' ) ";
                lArgList.add(pParametro3);
            }

            if (pParametro4 != null) {
                lSql += " AND ( p.parametro4 = ? " +
                        " OR IFNULL(p.parametro4, '') = '' ) ";
                lArgList.add(pParametro4);
            }

            // The sort is appended after all filters so that ORDER BY stays at the end of the
            // statement.
            lSql += " ORDER BY p.descripcion ";


            String[] lArgs = lArgList.toArray(new String[0]);
            lCursor = mDb.rawQuery(lSql,lArgs);

            while (lCursor.moveToNext()) {
                Parametro lTmp = new Parametro();

                lTmp.setId(lCursor.getInt(0));
                lTmp.setTipo(lCursor.getString(1));
                lTmp.setDescripcion(lCursor.getString(2));
                lTmp.setParametro1(lCursor.getString(3));
                lTmp.setParametro2(lCursor.getString(4));
                lTmp.setParametro3(lCursor.getString(5));
                lTmp.setParametro4(lCursor.getString(6));

                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getParametroById(): " + e.getMessage()); }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Parameters keep no sync state: null is returned instead of an empty list, and
     * updateSyncState does nothing.
     */
    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception { return null; }
    @Override
    public void updateSyncState(int value, int id) throws Exception{}
}
