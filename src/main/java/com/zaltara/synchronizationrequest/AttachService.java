/*
 * Bound service that hands the sync framework the binder of a single static AttachAdapterSync. It
 * creates the adapter once, under a lock in onCreate, and every instance of the service shares it.
 */
package com.zaltara.synchronizationrequest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AttachService extends Service {
    private static AttachAdapterSync sAttachAdapterSync = null;
    private static final Object sSyncAdapterLock = new Object();


    public AttachService() {
    }

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sAttachAdapterSync == null) {
                // The application context is used so the static adapter does not keep a reference
                // to this service instance.
                sAttachAdapterSync = new AttachAdapterSync(getApplicationContext(), true);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAttachAdapterSync.getSyncAdapterBinder();
    }
}
