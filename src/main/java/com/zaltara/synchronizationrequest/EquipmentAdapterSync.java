/*
 * Sync adapter that downloads four reference data sets into local tables, always in this order:
 * equipment, parameters, layouts, personnel. Each stage uses the same base URL and account token.
 * A stage that returns false sets databaseError, and the remaining stages still run. An
 * UnauthorizedDeviceException from any stage skips the remaining stages and posts a notification
 * instead of flagging an error. Any other exception sets databaseError. The equipments provider
 * URI is always notified at the end.
 */
package com.zaltara.synchronizationrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.EquipmentDBAdapter;
import com.zaltara.data_access.LayoutDBAdapter;
import com.zaltara.data_access.ParameterDBAdapter;
import com.zaltara.data_access.PersonnelDBAdapter;

public class EquipmentAdapterSync extends AbstractThreadedSyncAdapter {

    public EquipmentAdapterSync(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("CONSU MAN Mobile","onPerformSync for account[" + account.name + "]");
        try {
            // Each stage appends its own relative path to this base, e.g.
            // "equipment/get-sync/claims".
            String serviceURL = getContext().getResources().getString(R.string.url_servicios) + "/api/";
            AccountManager accountManager = AccountManager.get(getContext());
            // The account's "token" user data; every stage receives it.
            String token = accountManager.getUserData(account, "token");
            // The same empty string is passed as the second argument of every downloadData call.
            String endpoint = "";

                //Equipment - download
            SyncEquipments adapter_equipment = new SyncEquipments(serviceURL, getContext(), token);
            EquipmentDBAdapter equipment_DB = new EquipmentDBAdapter(getContext());

            Log.d("CONSU MAN Mobile","onPerformSync for [Equipments]");

            // A false result sets databaseError but does not skip parameters, layouts or
            // personnel.
            if (!adapter_equipment.downloadData("equipment/get-sync/claims",endpoint,equipment_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync for [Equipments]");
                syncResult.databaseError = true;
            }

                //Parameters - download
            SyncParameters adapter_parameter = new SyncParameters(serviceURL, getContext(), token);
            ParameterDBAdapter parameter_DB = new ParameterDBAdapter(getContext());

            Log.d("CONSU MAN Mobile","onPerformSync for [Parameters]");

            if (!adapter_parameter.downloadData("parameter/get-sync/claims", endpoint, parameter_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync for [Parameters]");
                syncResult.databaseError = true;
            }

               //Layout - download
            SyncLayout  adapter_layout = new SyncLayout(serviceURL, getContext(), token);
            LayoutDBAdapter layout_DB = new LayoutDBAdapter(getContext());

            Log.d("CONSU MAN Mobile","onPerformSync for [Layouts]");

            if (!adapter_layout.downloadData("layout/get-sync/claims",endpoint,layout_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync for [Layouts]");
                syncResult.databaseError = true;
            }

                //Personnel - download
            SyncPersonnel adapter_personnel = new SyncPersonnel(serviceURL, getContext(), token);
            PersonnelDBAdapter personnel_DB = new PersonnelDBAdapter(getContext());

            Log.d("CONSU MAN Mobile","onPerformSync for [Personnel]");

            if (!adapter_personnel.downloadData("staff/get-sync/claims", endpoint,personnel_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync for [Personnel]");
                syncResult.databaseError = true;
            }

        } catch (UnauthorizedDeviceException e){

            // This branch leaves syncResult unchanged and instead tells the user the device is not
            // authorized.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getContext())
                            .setSmallIcon(R.drawable.icono)
                            .setContentTitle("Dispositivo no autorizado")
                            .setContentText("El dispositivo no esta autorizado para sincronizar con consuman");


            NotificationManager mNotificationManager =
                    (NotificationManager)  getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed notification id, so repeated failures replace the same notification rather
            // than stacking new ones.
            mNotificationManager.notify(423452, mBuilder.build());


        } catch (Exception e) {
            // Any other exception ends the remaining stages and is reported as a database error.
            Log.e("Error al sincronizar",String.valueOf(e.getMessage()));
            syncResult.databaseError = true;
        } finally {
            // Runs in finally, so listeners refresh after success, failure or an unauthorized
            // device.
            getContext().getContentResolver().notifyChange(Uri.parse("content://com.zaltara.synchronizationrequest.equipments.provider/"), null, false);
        }
    }
}
