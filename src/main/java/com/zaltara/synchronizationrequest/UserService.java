package com.zaltara.synchronizationrequest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that hands the sync framework the binder of one shared UserAdapterSync, so every
 * bind in the process reaches the same adapter.
 */
public class UserService extends Service {
    // Storage for an instance of the sync adapter
    private static final Object sSyncAdapterLock = new Object();
    /**
     * Static so the adapter outlives individual service instances; only written under
     * sSyncAdapterLock.
     */
    private static UserAdapterSync sUserAdapterSync = null;
    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         * Set the sync adapter as syncable
         * Disallow parallel syncs
         */
        synchronized (sSyncAdapterLock) {
            if (sUserAdapterSync == null) {
                // The application context is used so the static adapter holds no reference to this
                // service instance.
                sUserAdapterSync = new UserAdapterSync(getApplicationContext(), true);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return sUserAdapterSync.getSyncAdapterBinder();
    }
}
