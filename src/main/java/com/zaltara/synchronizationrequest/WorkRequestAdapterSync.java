/*
 * Runs one sync pass for the work requests of a device account. It uploads local work requests
 * first, then, unless a preference says otherwise, downloads the server's list into the local
 * request, state and solution-comment tables. After that it posts a notification when requests
 * pending approval come back with ids above the one stored in the "get_last_wr_id" preference.
 * Account user data supplies the token and the path suffix. An unauthorized-device exception posts
 * its own notice instead of flagging an error, any other exception sets databaseError, and in
 * every case observers of the work request provider URI are told to reload.
 */
package com.zaltara.synchronizationrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zaltara.consumanrequest.DashboardActivity;
import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.AttachmentBAdapter;
import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.data_access.WorkRequestSolutionCommentDBAdapter;
import com.zaltara.data_access.WorkRequestStateDBAdapter;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.utils.NotificationHelper;

import java.util.ArrayList;

public class WorkRequestAdapterSync extends AbstractThreadedSyncAdapter{

        public WorkRequestAdapterSync(Context context, boolean autoInitialize) {
                super(context, autoInitialize);
        }
        /**
         * The sync framework calls this on a background thread for the account being synced; the
         * result is reported only through the syncResult flags, never by a return value or a
         * thrown exception.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
                /*
                 * Define the classes que data base y llamento al servicio
                 */
                Log.d("CONSU MAN Mobile", "onPerformSync" + " Operations for account["+ account.name +"]");

                try {
                        // Default shared preferences hold both the delete-all switch and the
                        // highest request id already notified, so they carry over between sync
                        // passes.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

                        String url=getContext().getResources().getString(R.string.url_servicios)+"/api/claims/";
                        final AccountManager am = AccountManager.get(this.getContext());

                        // getUserData returns null for a key that was never set, so token,
                        // document type and document number may each be null here.
                        String token = am.getUserData(account, "token");
                        String localIdentification = am.getUserData(account, "documentType");
                        String codeDNI = am.getUserData(account, "document");

                        // The endpoint suffix is "claims" for accounts created with login;
                        // otherwise it is document type plus number, e.g. type "DNI" and number
                        // "123" give "post-work-request/DNI123". Boolean.parseBoolean yields false
                        // for a missing key, so such accounts take the document path.
                        String type_id ="claims";
                        if(!Boolean.parseBoolean(am.getUserData(account, "withLogin"))){
                            type_id = localIdentification + codeDNI;
                        }
                        //Se borran todos los datos sincronizados y se cargan todos nuevamente
                        Boolean deleteAllWorkRequest=sharedPref.getBoolean("sync_delete_work_request",getContext().getResources().getBoolean(R.bool.sync_delete_work_request_default));

                        // The attachment adapter is attached right after construction, before any
                        // upload or download call runs on this synchronizer.
                        SyncWorkRequests sincronizador= new SyncWorkRequests(url,getContext(),token);
                        //Seteo el adaptador de adjuntos
                        sincronizador.setAdjuntoAdapter(new AttachmentBAdapter(getContext()));

                        WorkRequestDBAdapter workRequestAdapter=new WorkRequestDBAdapter(getContext());
                        WorkRequestStateDBAdapter workRequestStateAdapter =new WorkRequestStateDBAdapter(getContext());
                        WorkRequestSolutionCommentDBAdapter workRequestSolutionCommentAdapter =new WorkRequestSolutionCommentDBAdapter(getContext());

                        // Passed unchanged to downloadData below.
                        String subDataFile="";
                        //Subo todos los cambios
                        Log.d("CONSU MAN Mobile", "onPerformSync for [Upload Work Requests]");
                        // The upload runs before any download, and a failed upload sets
                        // databaseError, which skips both the download and the notification step
                        // below.
                        if(!sincronizador.uploadData(String.format("post-work-request/%s",type_id),workRequestAdapter, this.getContext())) {
                                Log.e("CONSU MAN Mobile", "ERROR: onPerformSync for [Upload Work Requests]");
                                syncResult.databaseError = true;
                        }

                        if(!syncResult.databaseError) {
                                Log.d("CONSU MAN Mobile", "onPerformSync for [Work Requests]");

                                //Si no tengo que borrar todos los datos
                                if(!deleteAllWorkRequest){
                                        //Me guardo el id de la ultima solicitud
                                        Integer lastId=sharedPref.getInt("get_last_wr_id", 0);
                                        //Descargo las solicitudes
                                        if (sincronizador.downloadData(String.format("get-work-request/%s",type_id), subDataFile, workRequestAdapter, workRequestStateAdapter, workRequestSolutionCommentAdapter)) {
                                                //Le vuelvo a setear el ultimo id
                                                sharedPref.edit().putInt("get_last_wr_id", lastId).apply();
                                        } else {
                                                // On a failed download the method returns at once,
                                                // leaving the stored id untouched; the finally block
                                                // still notifies observers.
                                                Log.e("CONSU MAN Mobile", "ERROR: onPerformSync for [Work Requests]");
                                                syncResult.databaseError = true;
                                                return;
                                        }
                                }

                                //Notifico al usuario cuando hay solicitudes pendientes de conformidad
                                Integer lastId=sharedPref.getInt("get_last_wr_id", 0);
                                // The stored id is passed to the query; the loop below raises
                                // lastId to the largest id returned. For example, stored 10 and
                                // returned ids 12 and 15 save 15, with one notification for the
                                // batch.
                                ArrayList<SolicitudReparacion> nuevasOT=workRequestAdapter.selectAllPendienteConformidad(lastId);
                                //Si hay nuevas OT
                                if(nuevasOT.size() > 0){
                                        for (SolicitudReparacion ot: nuevasOT) {
                                                //Me guardo el id mas nuevo de la solicitud
                                                if(ot.getId()>lastId){
                                                        lastId=ot.getId();
                                                }
                                        }
                                        // The dashboard opens in a cleared task, stays out of the
                                        // back stack and is hidden from recents.
                                        Intent intent = new Intent().setClass(getContext(), DashboardActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        NotificationHelper.notifyThis(getContext(), "Solicitudes pendientes de conformidad", "Hay nuevas solicitudes de reparación pendientes de conformidad", -200000000, false, intent);
                                        //Le vuelvo a setear el ultimo id
                                        sharedPref.edit().putInt("get_last_wr_id", lastId).apply();
                                }

                        }
                }
                catch(UnauthorizedDeviceException authente){
                        // The notice uses channel "notify_001", which the Android O branch below
                        // creates before notify is called.
                        NotificationCompat.Builder mBuilder = new
                                NotificationCompat.Builder(getContext().getApplicationContext(),"notify_001");

                        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Dispositivo no autorizado")
                                .setContentText("El dispositivo no esta autorizado para sincronizar con consuman");

                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

                        NotificationManager mNotificationManager =
                                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        // From Android O a notification needs an existing channel; creating one
                        // that already exists leaves it unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelId = "notify_001";
                                NotificationChannel channel = new NotificationChannel(
                                        channelId,
                                        "Channel human readable title",
                                        NotificationManager.IMPORTANCE_DEFAULT);
                                mNotificationManager.createNotificationChannel(channel);
                        }

                        // The fixed id makes a repeated unauthorized notice replace the earlier
                        // one rather than stack.
                        mNotificationManager.notify(423452, mBuilder.build());

                }
                catch(Exception e) {
                        // String.valueOf turns a null exception message into the text "null", so
                        // the log call always receives a string.
                        Log.e("Error al sincronizar", String.valueOf(e.getMessage()));
                        Log.e("Error al sincronizar", Log.getStackTraceString(e));
                        syncResult.databaseError = true;
                }
                finally{
                        // Runs on success, on failure and after the early return, so any view
                        // observing the provider root reloads after every pass.
                        getContext().getContentResolver().notifyChange(Uri.parse("content://com.zaltara.synchronizationrequest.workrequest.provider/"), null, false);
                }
        }
}
