/*
 * Bound service that gives the sync framework the binder of one static EquipmentAdapterSync. The
 * adapter is created lazily under a lock in onCreate and shared by every service instance.
 */
package com.zaltara.synchronizationrequest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EquipmentService extends Service {

    private static EquipmentAdapterSync sEquipmentsAdapterSync = null;
    private static final Object sSyncAdapterLock = new Object();

    public EquipmentService() {
    }

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sEquipmentsAdapterSync == null) {
                // The application context keeps the static adapter from holding this service
                // instance.
                sEquipmentsAdapterSync = new EquipmentAdapterSync(getApplicationContext(), true);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return sEquipmentsAdapterSync.getSyncAdapterBinder();
    }
}
