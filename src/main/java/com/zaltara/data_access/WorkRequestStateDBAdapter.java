/*
 * Reads and writes the work_request_state table, where a work request can have several rows, each
 * holding a state id, state text, date and user. cargarObjeto turns a cursor row into a
 * WorkRequestState for the history query. The state-list queries build bare State objects from the
 * state_id and state columns. The four queries close their cursor in a finally block. The query,
 * insert and delete methods replace any exception with a new Exception that carries only a
 * prefixed message, so the original cause is not kept.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.State;
import com.zaltara.entities.WorkRequestState;
import com.zaltara.utils.DateUtil;

import java.util.ArrayList;

public class WorkRequestStateDBAdapter extends DBAdapterBase {
    public WorkRequestStateDBAdapter(Context contextApp) {
        super(contextApp);
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved onto a row. Columns
     * are found by name. The state id and text are set on the object returned by getState(), which
     * therefore must not be null.
     */
    private WorkRequestState cargarObjeto(Cursor cursor) {
        WorkRequestState workRequestState;
        workRequestState = new WorkRequestState();
        workRequestState.setId(cursor.getInt(cursor.getColumnIndex("id")));
        workRequestState.setWorkRequestId(cursor.getInt(cursor.getColumnIndex("work_request_id")));
        workRequestState.setDate(DateUtil.stringToDate(cursor.getString(cursor.getColumnIndex("date"))));
        workRequestState.getState().setId(cursor.getInt(cursor.getColumnIndex("state_id")));
        workRequestState.getState().setDescription(cursor.getString(cursor.getColumnIndex("state")));
        workRequestState.setUser(cursor.getString(cursor.getColumnIndex("user")));
        return workRequestState;
    }

    /**
     * Returns every state row of one work request, or an empty list when it has none. With no
     * ORDER BY, rows come in whatever order SQLite returns them.
     */
    public ArrayList<WorkRequestState> getByWorkRequestId(int workRequestId) throws Exception {
        ArrayList<WorkRequestState> workRequestStateList = new ArrayList<>();
        Cursor dbCursor = null;

        try {
            String[] args = {String.valueOf(workRequestId)};
            dbCursor = mDb.rawQuery("SELECT * " +
                            " FROM work_request_state p " +
                            " WHERE p.work_request_id =? ",
                    args);
            while (dbCursor.moveToNext()) {
                workRequestStateList.add(cargarObjeto(dbCursor));
            }
        } catch (Exception ex) {
            throw new Exception("Error en getWorkRequestStateById(): " + ex.getMessage());
        } finally {
            if (dbCursor != null)
                dbCursor.close();
        }
        return workRequestStateList;
    }

    /**
     * GROUP BY state_id leaves one row per distinct state id and takes the state text from one of
     * that id's rows. Only states recorded for some work request can be listed, and ids 15 and 10
     * are left out.
     */
    public ArrayList<State> getAllStates() throws Exception {
        ArrayList<State> stateList = new ArrayList<>();
        Cursor dbCursor = null;

        try {
            dbCursor = mDb.rawQuery("SELECT * " +
                    " FROM work_request_state " +
                    "WHERE state_id <> 15 " +
                    "AND state_id <> 10 " +
                    " GROUP BY state_id ", null);
            while (dbCursor.moveToNext()) {
                State state;
                state = new State();
                state.setId(dbCursor.getInt(dbCursor.getColumnIndex("state_id")));
                state.setDescription(dbCursor.getString(dbCursor.getColumnIndex("state")));
                stateList.add(state);
            }
        } catch (Exception ex) {
            throw new Exception("Error en getAllStates(): " + ex.getMessage());
        } finally {
            if (dbCursor != null)
                dbCursor.close();
        }
        return stateList;
    }

    /**
     * Works like getAllStates but keeps only ids in the fixed set; an id in the set that no row
     * carries is simply absent.
     */
    public ArrayList<State> getAllFilterStates() throws Exception {
        ArrayList<State> stateList = new ArrayList<>();
        Cursor dbCursor = null;
        try {
            dbCursor = mDb.rawQuery("SELECT * " +
                    " FROM work_request_state " +
                    "WHERE state_id IN (1,2,5,6,7,11,12)  " +
                    " GROUP BY state_id ", null);
            while (dbCursor.moveToNext()) {
                State state;
                state = new State();
                state.setId(dbCursor.getInt(dbCursor.getColumnIndex("state_id")));
                state.setDescription(dbCursor.getString(dbCursor.getColumnIndex("state")));
                stateList.add(state);
            }
        } catch (Exception ex) {
            throw new Exception("Error en getAllStates(): " + ex.getMessage());
        } finally {
            if (dbCursor != null)
                dbCursor.close();
        }
        return stateList;
    }

    /**
     * Takes the row with the highest id as the current state: rows 3, 7 and 5 give the state of
     * row 7. Returns null when the request has no rows, and fills in only the state id and text.
     */
    public State getStateByWorkRequestId(int workRequestId) throws Exception {
        Cursor dbCursor = null;
        State state = null;

        try {
            String[] args = {String.valueOf(workRequestId)};
            dbCursor = mDb.rawQuery("SELECT * " +
                    " FROM work_request_state p " +
                    " WHERE p.work_request_id =? " +
                    "ORDER BY id desc ", args);
            if (dbCursor.moveToNext()) {
                state = new State();
                state.setId(dbCursor.getInt(dbCursor.getColumnIndex("state_id")));
                state.setDescription(dbCursor.getString(dbCursor.getColumnIndex("state")));
            }

        } catch (Exception ex) {
            throw new Exception("Error en getWorkRequestStateById(): " + ex.getMessage());
        } finally {
            if (dbCursor != null)
                dbCursor.close();
        }
        return state;
    }

    /**
     * params[0] must be a WorkRequestState; an empty array or another type fails and is rewrapped
     * below. The caller's id is stored as given. Since getStateByWorkRequestId picks the highest
     * id, later states of a request need higher ids.
     */
    @Override
    public void insert(Object... params) throws Exception {
        try {
            WorkRequestState workRequestState = (WorkRequestState) params[0];
            ContentValues values;
            values = new ContentValues();
            values.put("work_request_id", workRequestState.getWorkRequestId());
            values.put("date", DateUtil.dateToString(workRequestState.getDate()));
            values.put("state", workRequestState.getState().getDescription());
            values.put("state_id", workRequestState.getState().getId());
            values.put("user", workRequestState.getUser());
            values.put("id", workRequestState.getId());
            mDb.insert("work_request_state", null, values);
        } catch (Exception ex) {
            throw new Exception("Error en insertarWorkRequestState: " + ex.getMessage());
        }
    }

    /**
     * Deletes every state row of a work request, because the argument is matched against
     * work_request_id rather than the row id. A null argument gives work_request_id=null, which
     * matches no row.
     */
    @Override
    public void delete(Integer id) throws Exception {
        try {
            mDb.delete("work_request_state", "work_request_id=" + id, null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteWorkRequestState: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception {
        try {
            mDb.delete("work_request_state", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en cleanTable: " + ex.getMessage());
        }
    }


    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        return null;
    }

    @Override
    public void updateSyncState(int syncState, int id) throws Exception {

    }
}
