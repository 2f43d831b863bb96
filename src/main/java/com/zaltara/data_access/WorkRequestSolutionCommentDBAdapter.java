/*
 * Stores and reads solution comment text keyed by work request id in the
 * work_request_solution_comment table. A work request may have several rows.
 * getWorkRequestSolutionCommentById maps only the first one, getByWorkRequestId joins all of their
 * texts into one string, and delete removes them all together. Errors are rethrown as plain
 * Exceptions with the original message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.WorkRequestSolutionComment;

import java.util.ArrayList;

public class WorkRequestSolutionCommentDBAdapter extends DBAdapterBase{

    public WorkRequestSolutionCommentDBAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * The id is a work request id, not a comment row id. The method returns null when that work
     * request has no comment.
     */
    public WorkRequestSolutionComment getWorkRequestSolutionCommentById(Integer id) throws Exception {
        WorkRequestSolutionComment resData = null;
        Cursor c = null;
        try {
            String sql = "SELECT * " +
                        " FROM work_request_solution_comment p " +
                        " WHERE p.work_request_id=? ";
            c = mDb.rawQuery(sql, new String[]{id.toString()});
            if (c.moveToFirst()) {
                resData = new WorkRequestSolutionComment();
                // Columns are read by position from SELECT *, so this depends on work_request_id
                // being the table's first column and comment its second.
                resData.setWorkRequestId(c.getInt(0));
                resData.setComment(c.getString(1));
            }
        } catch (Exception ex) {
            throw new Exception("Error en getWorkRequestSolutionCommentById(): " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return resData;
    }

    /**
     * Each row's text is added after a newline. For example, rows "a" and "b" give "\na\nb", and
     * no rows give the empty string.
     */
    public String getByWorkRequestId(int workRequestId) throws Exception {
        Cursor c = null;
        String comment ="";

        try {
            String sql = "SELECT * " +
                    " FROM work_request_solution_comment p " +
                    " WHERE p.work_request_id =? ";
            c = mDb.rawQuery(sql, new String[]{String.valueOf(workRequestId)});
            while (c.moveToNext()) {
                comment = comment + "\n" + c.getString(1);
            }
        } catch (Exception ex) {
            throw new Exception("Error en getWorkRequestSolutionCommentById(): " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return comment;
    }

    @Override
    public void insert(Object... params) throws Exception {
        try {
            // The first argument must be a WorkRequestSolutionComment. Any other type, or no
            // argument at all, is rethrown with the insert message.
            WorkRequestSolutionComment resData = (WorkRequestSolutionComment) params[0];
            ContentValues values = new ContentValues();
            values.put("work_request_id", resData.getWorkRequestId());
            values.put("comment", resData.getComment());
            mDb.insert("work_request_solution_comment", null, values);
        } catch (Exception ex) {
            throw new Exception("Error en insertarWorkRequestSolutionComment: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer id) throws Exception {
        try {
            // Deletes every comment row of that work request, not a single comment.
            mDb.delete("work_request_solution_comment", "work_request_id=" + id, null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteWorkRequestSolutionComment: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception {
        try {
            // An empty where clause removes all rows in the table.
            mDb.delete("work_request_solution_comment", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en cleanTable: " + ex.getMessage());
        }
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        return null;
    }

    @Override public void updateSyncState(int idServidor, int idMovil) throws Exception { }
}
