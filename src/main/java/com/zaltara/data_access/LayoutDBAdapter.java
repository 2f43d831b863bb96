/*
 * Reads and writes rows of the layout table, a tree of entries stored flat with a parent id, a
 * numeric level, a global sequence and a path string. getLayoutById returns every column, while
 * the list readers return only id, level and a description prefixed with indentation and a corner
 * glyph. getLayoutChildren first calls getLayoutById to get the parent's level and path, then
 * queries for rows one level deeper under that path. getChildren instead walks rows in sequence
 * order to collect the rows that follow a layout at a deeper level. Every method closes its cursor
 * in finally and rethrows any failure as a plain Exception carrying only the original message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Layout;

import java.util.ArrayList;

public class LayoutDBAdapter extends DBAdapterBase {
    public LayoutDBAdapter(Context pContext) { super(pContext); }

    /**
     * Returns null when no row has the id; if several rows matched, only the first cursor row is
     * used.
     */
    public Layout getLayoutById(String pGuid) throws Exception {
        Layout lResult = null;
        Cursor lCursor = null;
        try {
            String lSql = "SELECT "+
                            "ly.id, "+
                            "ly.descripcion, "+
                            "ly.parent, "+
                            "ly.nivel, "+
                            "ly.secuencia, "+
                            "ly.path " +
                            " FROM layout ly "+
                            " WHERE ly.id=? ";

            String[] lArgs = {pGuid};
            lCursor = mDb.rawQuery(lSql,lArgs);

            if (lCursor.moveToFirst()) {
                lResult = new Layout();

                lResult.setId(lCursor.getString(0));
                lResult.setDescripcion(lCursor.getString(1));
                lResult.setParent(lCursor.getString(2));
                lResult.setNivel(lCursor.getInt(3));
                lResult.setSecuencia(lCursor.getInt(4));
                lResult.setPath(lCursor.getString(5));
            }
        }
        catch (Exception e) { throw new Exception("Error en getLayoutById(): " + e.getMessage()); }
        finally {
            // The cursor is still null when rawQuery itself threw, so it is only closed if it was
            // opened.
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Lists every layout ordered by sequence then level, with descriptions indented for display as
     * a tree; parent, sequence and path stay unset on the returned objects.
     */
    public ArrayList<Layout> getLayout() throws Exception {
        ArrayList<Layout> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            String lSql = "SELECT "+
                            "ly.id, "+
                            "ly.nivel," +
                            "ly.descripcion "+
                            "FROM Layout ly " +
                            "Order by secuencia, nivel";

            lCursor = mDb.rawQuery(lSql,new String[0]);

            while (lCursor.moveToNext()) {
                Layout lTmp = new Layout();
                lTmp.setId(lCursor.getString(0));
                lTmp.setNivel(lCursor.getInt(1));
                // Builds a char array of nivel-1 NUL characters and turns each one into two
                // spaces, so level 3 gives four spaces, then the corner glyph and the description,
                // and level 1 gives no indent; a level of 0 or below makes the array size
                // negative, which throws and surfaces as the wrapped Exception.
                lTmp.setDescripcion(new String(new char[lTmp.getNivel() - 1]).replace("\0", "  ") + "\u2514 " + lCursor.getString(2));
                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getLayoutById(): " + e.getMessage()); }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Same row shape as getLayout but limited to level 1 rows, so no description gets any indent.
     */
    public ArrayList<Layout> getLayoutLevelOne() throws Exception {
        ArrayList<Layout> lResult = new ArrayList<>();
        Cursor lCursor = null;
        try {
            String lSql = "SELECT "+
                            "ly.id, "+
                            "ly.nivel," +
                            "ly.descripcion "+
                            "FROM Layout ly "+
                            "WHERE ly.nivel = 1 "+
                            "Order by secuencia, nivel";

            lCursor = mDb.rawQuery(lSql,new String[0]);

            while (lCursor.moveToNext()) {
                Layout lTmp = new Layout();

                lTmp.setId(lCursor.getString(0));
                lTmp.setNivel(lCursor.getInt(1));
                lTmp.setDescripcion(new String(new char[lTmp.getNivel() - 1]).replace("\0", "  ") + "\u2514 " + lCursor.getString(2));
                lResult.add(lTmp);

            }
        }
        catch (Exception e) { throw new Exception("Error en getLayoutById(): " + e.getMessage());
        }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    /**
     * Returns direct children: rows exactly one level below the parent whose path starts with the
     * parent's path, excluding the parent itself. For a parent at level 2 with path P the query
     * asks for level 3 and path LIKE 'P%'. An unknown parent id leaves the parent null, and the
     * NullPointerException raised when reading its level is wrapped like any other failure.
     */
    public ArrayList<Layout> getLayoutChildren(String pParent) throws Exception {
        ArrayList<Layout> lResult = new ArrayList<>();
        Layout lLayoutParent = getLayoutById(pParent);
        Cursor lCursor = null;
        try {
            // The level is concatenated into the SQL as an int, while the path prefix and the
            // parent id are bound arguments.
            String lSql = "SELECT "+
                            "ly.id, "+
                            "ly.nivel," +
                            "ly.descripcion "+
                            "FROM Layout ly "+
                            "WHERE ly.Nivel =  "+ (lLayoutParent.getNivel() + 1 ) + " AND path LIKE ? "+
                            "AND id != ?   Order by secuencia, nivel";

            String[] lArgs = {lLayoutParent.getPath() + "%", pParent};
            lCursor = mDb.rawQuery(lSql,lArgs);

            while (lCursor.moveToNext()) {
                Layout lTmp = new Layout();

                lTmp.setId(lCursor.getString(0));
                lTmp.setNivel(lCursor.getInt(1));
                lTmp.setDescripcion(new String(new char[lTmp.getNivel() - 1]).replace("\0", "  ") + "\u2514 " + lCursor.getString(2));
                lResult.add(lTmp);
            }
        }
        catch (Exception e) { throw new Exception("Error en getLayoutById(): " + e.getMessage());
        }
        finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
        return lResult;
    }

    // Returns a quoted, comma separated list with the ids of the layouts that follow the given one
    // in sequence while their level is deeper, ending with the given id itself.
    public String getChildren(String pLayout) throws Exception {
        String lResult = "";
        Cursor lCursor = null;
        try {
            String lSql = "SELECT "+
                                "id, "+
                                "nivel " +
                            " FROM Layout ly "+
                            " WHERE secuencia >= (SELECT secuencia FROM Layout WHERE id = ? )  "+
                                "Order by secuencia";

            String[] lArgs = {pLayout};
            lCursor = mDb.rawQuery(lSql,lArgs);
            // -1 marks that the starting layout's own row has not been read yet.
            int lNivelLayout = -1;

            while (lCursor.moveToNext()) {
                // The first row in sequence order is taken as the starting layout; its level is
                // recorded and it is not added inside the loop.
                if (lNivelLayout < 0) { lNivelLayout = lCursor.getInt(1); continue; }
                // Collection stops at the first later row whose level is not deeper. With levels
                // A=2, B=3, C=4, D=2 in sequence, starting at A yields 'B','C','A'.
                if (lNivelLayout >= lCursor.getInt(1)) {
                    break;
                }
                lResult += "'" + lCursor.getString(0) + "'," ;
            }
            // The starting id is appended last, which also closes the trailing comma left by the
            // loop; an empty id is not appended.
            if (pLayout.length() > 0) {
                lResult += "'" + pLayout + "'";
            }
        }
        catch (Exception e) { throw new Exception("Error en getLayoutById(): " + e.getMessage()); }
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
            // Expects a Layout as the first argument; any other type throws ClassCastException,
            // which is wrapped below.
            Layout lLayout = (Layout) pParams[0];
            ContentValues lRow = new ContentValues();

            lRow.put("id", lLayout.getId());
            lRow.put("descripcion", lLayout.getDescripcion());
            lRow.put("parent", lLayout.getParent());
            lRow.put("nivel", lLayout.getNivel());
            lRow.put("secuencia", lLayout.getSecuencia());
            lRow.put("path", lLayout.getPath());

            // SQLiteDatabase.insert reports failures such as a duplicate id by returning -1
            // instead of throwing, so those do not reach the catch.
            mDb.insert("layout", null, lRow);
        } catch (Exception ex) {
            throw new Exception("Error en insertarLayout: " + ex.getMessage());
        }
    }

    public void update(Layout pLayout) throws Exception{
        try {
            ContentValues lRow = new ContentValues();

            lRow.put("id", pLayout.getId());
            lRow.put("descripcion",pLayout.getDescripcion());
            lRow.put("parent", pLayout.getParent());
            lRow.put("nivel", pLayout.getNivel());
            lRow.put("secuencia", pLayout.getSecuencia());
            lRow.put("path", pLayout.getPath());

            String where = "id=?";
            // Matches the row by the bound id; putting id in the row writes back the same value.
            mDb.update("layout", lRow, where, new String[]{pLayout.getId()});
        } catch (Exception ex) {
            throw new Exception("Error en updateLayout: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer pId) throws Exception{
        try {
            // The Integer is concatenated into the where clause, so a null id yields "id=null",
            // which matches no rows.
            String where = "id=" + pId;
            mDb.delete("layout", where, null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteLayout: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception{
        try {
            // An empty where clause makes SQLiteDatabase.delete remove every row.
            mDb.delete("layout", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en cleanTable: " + ex.getMessage());
        }
    }

    /**
     * Layouts carry no sync state: this returns null rather than an empty list, and
     * updateSyncState does nothing.
     */
    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception { return null; }
    @Override
    public void updateSyncState(int value, int id) throws Exception{}

}
