package com.zaltara;

import com.zaltara.data_access.DBAdapter;

import java.lang.reflect.Field;

/** Shared test plumbing: the app keeps one database helper per process, a test gets a fresh one. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Closes and forgets the process-wide database helper, so the next test opens its own database. */
    public static void resetDatabase() throws Exception {
        Field f = DBAdapter.DatabaseHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        DBAdapter.DatabaseHelper helper = (DBAdapter.DatabaseHelper) f.get(null);
        if (helper != null) helper.close();
        f.set(null, null);
    }
}
