/*
 * Sync adapter that refreshes the signed-in user's data. onPerformSync reads the user id and token
 * stored on the account and builds the user service URL from a string resource. It then runs a
 * SyncUser download into four local tables. Failures and exceptions are reported through
 * syncResult.databaseError. The user provider URI is notified in every case.
 */
package com.zaltara.synchronizationrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.ConfiguracionEtiquetaDBAdapater;
import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.PermisoDBAdapter;
import com.zaltara.data_access.UserDBAdapter;

public class UserAdapterSync extends AbstractThreadedSyncAdapter {

    public UserAdapterSync(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }


    @Override
    public void onPerformSync(Account acc, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult) {
        Log.d("CONSU MAN Mobile", "onPerformSync for account[" + acc.name+"]");
        try {
            //obtener el id del usuario para descargar la info en relación al usuario (es parte del servicio)
            AccountManager manager = AccountManager.get(getContext());
            // A missing or non-numeric userId makes parseInt throw; the catch below then flags a
            // database error.
            int userId  =  Integer.parseInt(manager.getUserData(acc, "userId"));
            String token = manager.getUserData(acc, "token");

            String userURL = getContext().getResources().getString(R.string.url_servicios) + "/api/user/";
            //vamos a descargar la info básica del usuario
            Log.d("CONSU MAN Mobile", "onPerformSync for [Users]");
            // The adapters' order matters: downloadData empties all four tables and commits the
            // transaction on the first one, the UserDBAdapter. For example, userId 15 requests
            // "get-user/15" under the base URL plus "/api/user/".
            boolean migrationState =  new SyncUser(userURL, getContext(),token).downloadData(String.format("get-user/%d", userId),"", new UserDBAdapter(getContext()), new ConfiguracionSistemaDBAdapater(getContext()), new ConfiguracionEtiquetaDBAdapater(getContext()), new PermisoDBAdapter(getContext()));
            if (!migrationState){
                Log.e("CONSU MAN Mobile", "ERROR: onPerformSync for [Users]");
                // Reports the failure to the sync framework.
                syncResult.databaseError = true;
            }
        }catch(Exception ex){
            // This also catches the UnauthorizedDeviceException that downloadData rethrows, so it
            // is reported the same way as any other error.
            Log.e("Error al sincronizar", String.valueOf(ex.getMessage()));
            syncResult.databaseError = true;
        }finally{
            //se deben notificar los cambios
            getContext().getContentResolver().notifyChange(Uri.parse("content://com.zaltara.synchronizationrequest.user.provider/"), null, false);
        }
    }
}
