/*
 * Sync adapter for attachments: it first uploads local attachments that are not yet synced, then
 * downloads the server's attachment list into the local attachment table. Each stage that fails
 * sets databaseError without stopping the next stage. An exception ends the run early. Observers
 * of the attach provider URI are notified in every case.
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
import com.zaltara.data_access.AttachmentBAdapter;

public class AttachAdapterSync extends AbstractThreadedSyncAdapter {

    public AttachAdapterSync(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("CONSU MAN Mobile","onPerformSync Operations for account[" + account.name + "]");

        try {

            // The base ends in "/api/attachment/". Upload gets the full URL built here, while
            // download gets a path relative to the base, "get-attachments/claims".
            String serviceURL = getContext().getResources().getString(R.string.url_servicios) + "/api/attachment/";
            AccountManager accountManager = AccountManager.get(getContext());
            // Token kept in the account's "token" user data; SyncAttachs sends it as the
            // Authorization header.
            String token = accountManager.getUserData(account,"token");

            SyncAttachs adapter_attachs = new SyncAttachs(serviceURL, getContext(), token);
            AttachmentBAdapter attach_DB = new AttachmentBAdapter(getContext());

            String endpoint = "";
            Log.d("CONSU MAN Mobile","onPerformSync for [Attachments]");

            // Upload runs before download, and a failed upload still lets the download run.
            if (!adapter_attachs.uploadData(serviceURL + "post-attachments", attach_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync for [Attachments]");
                syncResult.databaseError = true;
            }

            if (!adapter_attachs.downloadData("get-attachments/claims", endpoint,attach_DB)){
                Log.e("CONSU MAN Mobile","ERROR: onPerformSync DOWN for [Attachments]");
                syncResult.databaseError = true;
            }


        } catch (Exception e) {
            // Any exception, including one from either stage, is logged and marked as a database
            // error.
            Log.e("Error al sincronizar",String.valueOf(e.getMessage()));
            syncResult.databaseError = true;
        } finally {
            // In finally, so observers refresh even after a failure; false means the change does
            // not request another sync to the network.
            getContext().getContentResolver().notifyChange(Uri.parse("content://com.zaltara.synchronizationrequest.attach.provider/"), null, false);
        }
    }
}
