/*
 * List adapter that renders attachment rows and downloads attachments through the system
 * DownloadManager. getView picks each row's label and image from the attachment's path and media
 * type: local files get a real thumbnail, other entries get a padded generic icon. downloadAttach
 * checks the storage permission before enqueueDownload shows a spinner. The spinner stays up while
 * a background task builds an authorized request from the configured URL and the account token.
 * The background step also fills the downloadManager field and registers onComplete, which reads
 * that field to query the finished download and shows a toast when it succeeded.
 */
package com.zaltara.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltara.consumanrequest.R;
import com.zaltara.entities.Adjunto;

import java.util.ArrayList;

public class AdjuntosAdapter extends ArrayAdapter<Adjunto> {
        Context mContext;
        ArrayList<Adjunto> adjuntos;
        Boolean mostrarEliminar;
        Activity activity;
        private DownloadManager downloadManager;
        /**
         * Gates downloads: downloadAttach does nothing unless this is greater than zero.
         */
        private int workRequestId;
        /**
         * Request code passed with the storage permission request, so the activity's permission
         * callback can tell this request apart.
         */
        private final int WRITE_EXTERENAL_STORAGE=2017;

        /**
         * Receives every download-complete broadcast while registered, queries that download by
         * its id and shows the toast only when its status is successful; the cursor is closed
         * whether or not a row was found.
         */
        private BroadcastReceiver onComplete=new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                        Bundle extras = intent.getExtras();
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                        Cursor c = downloadManager.query(q);

                        if (c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        // Aviso que se descargo el adjunto
                                        Toast.makeText(ctxt,R.string.attach_downloaded, Toast.LENGTH_SHORT).show();
                                }
                        }
                        c.close();
                }
        };

        /**
         * The given list is stored as is, so getAdjuntos, getCount and getItem read the same list
         * passed to the base adapter.
         */
        public AdjuntosAdapter(Context context, int textViewResourceId, ArrayList<Adjunto> objects, Boolean mostrarEliminar, Activity activity, int workRequestId) {
                super(context, textViewResourceId, objects);
                mContext = context;
                adjuntos = objects;
                this.mostrarEliminar=mostrarEliminar;
                this.activity=activity;
                this.workRequestId=workRequestId;
        }

        public ArrayList<Adjunto> getAdjuntos(){
                return adjuntos;
        }
        public int getCount() {
                // A null list is reported as zero rows instead of failing.
                return adjuntos !=null ? adjuntos.size() : 0;
        }

        public Adjunto getItem(int position) {
                return adjuntos.get(position);
        }

        /**
         * Rows are recycled: a new row is inflated only when no convertView is supplied, and every
         * field is then set again so no value from a previous attachment remains.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                final Adjunto adjunto = adjuntos.get(position);

                if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.list_adjuntos, null);
                }

                TextView txtDescripcion = row.findViewById(R.id.list_img_adjuntas_descripcion);
                TextView txtTipo = row.findViewById(R.id.list_img_adjuntas_tipo);
                TextView txtSize = row.findViewById(R.id.list_img_adjuntas_size);
                ImageView imgAdjunta = row.findViewById(R.id.list_img_adjuntas_imagen);

                imgAdjunta.setAdjustViewBounds(false);
                imgAdjunta.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Bitmap bitmap = null;

                txtSize.setText(adjunto.getTamanio());

                // A path of "[download]" marks an attachment that is not stored locally; its
                // original entity type -1002 shows the request label, any other type shows the
                // equipment label.
                if(adjunto.getPath().equals("[download]")) {
                        if(adjunto.getTipoEntidadOriginal()==-1002)
                                txtTipo.setText(R.string.solicitud);
                        else
                                txtTipo.setText(R.string.equipment);
                } else {
                        txtTipo.setText("");
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                //Si tiene path local muestro la imagen o el icono
                if(!adjunto.getPath().equals("") && !adjunto.getPath().equals("[download]")) {
                        txtDescripcion.setText(adjunto.getFileName());
                        //Seteo la imagen
                        if(adjunto.getTipo()== Adjunto.MediaType.Video)
                                bitmap= ThumbnailUtils.createVideoThumbnail(adjunto.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        if(adjunto.getTipo()==Adjunto.MediaType.Imagen) {
                                try {
                                        bitmap = BitmapFactory.decodeFile(adjunto.getPath(), options);
                            }
                                catch(Exception ioEx) {
                                        Log.e("Adjuntar Img", "Error al mostrar imagen adjunta" + ioEx.getMessage());
                                }
                        }
                        if(adjunto.getTipo()==Adjunto.MediaType.Audio)
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_adj_rec);

                        // No padding, so the thumbnail fills the cropped image view.
                        imgAdjunta.setPadding(0,0,0,0);

                }else{
                        // Attachments without a local file show their description and a generic
                        // icon for their type; an unknown type gets the camera icon.
                        txtDescripcion.setText(adjunto.getDescripcion());
                        if(adjunto.getTipo()==Adjunto.MediaType.Video)
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_adj_video);
                        else if(adjunto.getTipo()==Adjunto.MediaType.Imagen)
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_adj_img);
                        else if(adjunto.getTipo()==Adjunto.MediaType.Audio)
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_adj_audio);
                        else
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_camera);

                        // Padding shrinks the generic icon inside the view, unlike the
                        // edge-to-edge thumbnails above.
                        imgAdjunta.setPadding(15,15,15,15);
                }
                imgAdjunta.setImageBitmap(bitmap);

                return row;
        }

        /**
         * Called only from downloadAttach once the storage permission is granted; the dialog, the
         * request and the enqueue call run in this order on each call.
         */
        private void enqueueDownload(final Adjunto adjunto){
                AsyncTask<Void, Void, Intent> asyncTask = new AsyncTask<Void, Void, Intent>() {

                        private ProgressDialog pDialog;

                        @Override
                        protected void onPreExecute() {
                                // The spinner is shown on the UI thread before the background work
                                // starts and is dismissed in onPostExecute or onCancelled.
                                pDialog = new ProgressDialog(getContext());
                                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pDialog.setIndeterminate(true);
                                pDialog.setMessage("Descargando archivo...");
                                pDialog.setCancelable(true);
                                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                                pDialog.cancel();
                                        }
                                });

                                pDialog.show();

                        }

                        @Override
                        protected Intent doInBackground(Void... params) {
                                // The base URL comes from the "url_consuman" preference, with a
                                // built-in default when it is unset.
                                String url=PreferenceHelper.getPreference(getContext(),"url_consuman","https://site.server.example");
                                url=url+"/api/attachment/";
                                final AccountManager am = AccountManager.get(getContext());
                                // Uses the first account of this type; with no such account
                                // nothing is downloaded.
                                Account _account = AccountHelper.getAccount(getContext());
                                // Returning null still reaches onPostExecute, so the spinner
                                // closes without anything being downloaded.
                                if (_account == null) return null;

                                String token = am.getUserData(_account, "token");

                                // downloadManager is assigned before the receiver is registered
                                // because onComplete queries it.
                                downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                activity.registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                                //Creo el request
                                Uri uri=Uri.parse(url + String.format("download/%d",adjunto.getId()));
                                DownloadManager.Request request=new DownloadManager.Request(uri);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDescription(adjunto.getDescripcion());
                                request.setTitle(adjunto.getDescripcion());
                                // The file is saved in the public Downloads folder under the
                                // attachment's description as its file name.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,adjunto.getDescripcion());
                                request.setMimeType(adjunto.getFileType());

                                request.addRequestHeader("Accept","application/json");
                                request.addRequestHeader("Content-type","application/json");

                                // The account token is sent as the Authorization header exactly as
                                // stored.
                                request.addRequestHeader("Authorization", token);

                                // enqueue only queues the request and returns at once; completion
                                // arrives later through the onComplete broadcast.
                                downloadManager.enqueue(request);

                                Intent intent=new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                return intent;
                        }

                        @Override
                        protected void onCancelled() {
                                pDialog.dismiss();

                        }
                        @Override
                        protected void onPostExecute(Intent intent) {
                                // The returned intent is not used here; the spinner is simply
                                // dismissed.
                                pDialog.dismiss();
                        }
                };
                asyncTask.execute();
        }

        /**
         * With permission already granted the download starts at once; otherwise the permission is
         * requested first.
         */
        public void downloadAttach(Adjunto adjunto){
                if(workRequestId>0) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED){
                                // In the rationale branch the permission is only requested and
                                // nothing is enqueued, so the outcome reaches the activity's
                                // permission callback with request code 2017.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        // Denied once before: asked again, the download waits for
                                        // the permission.
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                WRITE_EXTERENAL_STORAGE);

                                } else {
                                        // No explanation needed, we can request the permission.

                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                WRITE_EXTERENAL_STORAGE);
                                        //Vuelvo a chequear si acepto los permisos
                                        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                == PackageManager.PERMISSION_GRANTED) {
                                                // requestPermissions returns before the user
                                                // answers, so this check sees the permission state
                                                // at the moment of the request.
                                                enqueueDownload(adjunto);
                                        }
                                }
                        } else {
                                enqueueDownload(adjunto);
                        }
                }
        }

        @Override
        public Filter getFilter() {
                return null;
        }
}
