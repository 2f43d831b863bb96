package com.zaltara.synchronizationrequest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service exposing the single WorkRequestAdapterSync binder to the sync framework.
 */
public class WorkRequestService extends Service {

        // Storage for an instance of the sync adapter
        private static final Object sSyncAdapterLock = new Object();
        /**
         * Shared by every service instance; created lazily in onCreate under sSyncAdapterLock.
         */
        private static WorkRequestAdapterSync sWorkRequestAdapterSync = null;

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
                        if (sWorkRequestAdapterSync == null) {
                                // Built with the application context so the static field does not
                                // keep this service alive.
                                sWorkRequestAdapterSync = new WorkRequestAdapterSync(getApplicationContext(), true);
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
                return sWorkRequestAdapterSync.getSyncAdapterBinder();
        }
}
