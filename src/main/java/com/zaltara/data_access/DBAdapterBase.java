/*
 * Gives each table adapter a writable connection from the shared singleton helper and passes
 * transaction control straight through to it. Subclasses supply insert, delete, cleanTable,
 * selectAllNoSync and updateSyncState, and a caller brackets work with a begin method,
 * setTransactionSuccessful and endTransaction.
 */
package com.zaltara.data_access;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DBAdapterBase {

	protected Context mCtx = null;
	protected DBAdapter.DatabaseHelper mDbHelper = null;
	protected SQLiteDatabase mDb = null;

	public abstract void insert(Object... obj) throws Exception;

	public abstract void cleanTable() throws Exception;

	public abstract void delete(Integer id) throws Exception;

	public abstract ArrayList<Object> selectAllNoSync() throws Exception;

	public abstract void updateSyncState(int syncState, int id)
			throws Exception;

	public DBAdapterBase(Context context) 
	{
		mDbHelper = DBAdapter.DatabaseHelper.getInstance(context);
		mDb = mDbHelper.getWritableDatabase();
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void beginTransactionNonExclusive() {
		mDb.beginTransactionNonExclusive();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	/**
	 * Commits only if setTransactionSuccessful was called after the matching begin; otherwise the
	 * work is rolled back.
	 */
	public void endTransaction() {
		mDb.endTransaction();
	}

	public boolean inTransaction() {
		return mDb.inTransaction();
	}
}
