/*
 * Shows and edits the attachments of one entity: a list of Adjunto items whose reference the
 * creator hands in, plus actions that capture or pick an image, video or audio clip. Each media
 * action starts an external activity under its own request code. onActivityResult turns the
 * returned Uri, or the camera's output file, into a file path. adjuntarAdjuntos wraps that path in
 * a new Adjunto appended to the shared list, and actualizarLista rebuilds the adapter. The list
 * survives recreation through the "adjuntos" key, and the id and edit flag from the arguments
 * decide whether adding and deleting are offered.
 */
package com.zaltara.consumanrequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zaltara.entities.Adjunto;
import com.zaltara.entities.Usuario;
import com.zaltara.utils.AdjuntosAdapter;
import com.zaltara.utils.FileUtil;
import com.zaltara.utils.Utils;
import com.scalified.fab.ActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class TabAttachs extends Fragment {
    private final Integer DIALOG_REQUEST = 43;

    private Context context;
    private Usuario user;
    private Adjunto.TipoEntidad entityType;

    private ActionButton actionButton;
    ListView lvwAttachs;
    View rootView;

    private int id;
    private boolean edit;
    /**
     * Same list object the creator passed in, so attachments added or removed here are visible to
     * whoever holds that reference, until a restored state in onCreateView swaps in a different
     * list.
     */
    private ArrayList<Adjunto> attachs;

    /**
     * Path of the file the camera is told to write to; set in attachImage before the chooser
     * starts and read back in onActivityResult only when the result carries no Uri, so the two
     * must run in that order. It is kept in the saved state, since the process may be killed while
     * the camera is in front.
     */
    private String attachmentName;
    /**
     * Request codes that let onActivityResult tell the three media flows apart; IMAGE_REQUEST is
     * also used as the permission request code in adjuntarFoto.
     */
    private final int AUDIO_REQUEST = 1336;
    private final int IMAGE_REQUEST = 1337;
    private final int VIDEO_REQUEST = 1338;

    /**
     * Keeps the list by reference and the entity type stamped on every new Adjunto; id and edit
     * are not known yet and are read from the arguments in onCreateView.
     */
    public TabAttachs(ArrayList<Adjunto> attachs, Adjunto.TipoEntidad entityType) {
        this.attachs = attachs;
        this.entityType = entityType;
    }

    /**
     * Used when the fragment manager recreates the tab; the list, the entity type and the camera's
     * file then come from the saved state.
     */
    public TabAttachs() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            entityType = (Adjunto.TipoEntidad) savedInstanceState.getSerializable("entityType");
            attachmentName = savedInstanceState.getString("attachmentName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_attach_ot, container, false);
        // Application context is kept for the toast shown when a deletion fails inside the dialog
        // callback.
        context = getActivity().getApplicationContext();

        actionButton = rootView.findViewById(R.id.attach_take_picture);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                adjuntarFoto();
            }
        });

        lvwAttachs = rootView.findViewById((R.id.attach_ot_lvwAttachs));
        lvwAttachs.setClickable(true);

        // A tap asks the adapter to download the attachment at that position; the position indexes
        // attachs, the list actualizarLista handed to the adapter.
        lvwAttachs.setOnItemClickListener((parent, view, position, id) -> {
            ((AdjuntosAdapter)lvwAttachs.getAdapter()).downloadAttach(attachs.get(position));
        });

        // A long press starts deletion; returning true consumes the event so the plain click
        // listener does not also fire.
        lvwAttachs.setOnItemLongClickListener((parent, view, position, id) -> {
            deleteItem(position);
            return true;
        });

        user     = Utils.getUser(getActivity());
        if ( user != null )
        {
            // Arguments are read before actualizarLista because the adapter is built with id and
            // edit.
            getActivityArguments();

            // On recreation the list saved under "adjuntos" replaces the one from the constructor,
            // which a recreated tab does not have; on a first creation the constructor's list is
            // shown as is.
            if(savedInstanceState != null){
                if (savedInstanceState.getParcelableArrayList("adjuntos") != null) {
                    attachs = savedInstanceState.getParcelableArrayList("adjuntos");
                    actualizarLista();
                }
            }
            else
            {
                actualizarLista();
            }

            setHasOptionsMenu(true);

            // Adding is hidden only for an existing entity opened read-only: edit false with id 7
            // hides the button, while id 0 shows it whatever edit says.
            if ( !edit && id != 0 )
            {
                actionButton.setVisibility(View.GONE);
            }
            else
            {
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Requires the fragment to have arguments; missing keys read as 0 and false, which leaves the
     * add button visible.
     */
    private void getActivityArguments() {
        id = getArguments().getInt("ARG_ID");
        edit = getArguments().getBoolean("ARG_EDITAR");
    }

    private void actualizarLista() {

        // Builds a new adapter over the current list on every call instead of updating the old
        // one, passing edit and id so the adapter works in the same mode as this fragment.
        lvwAttachs.setAdapter(new AdjuntosAdapter(getActivity(), R.id.attach_ot_lvwAttachs, attachs, edit, getActivity(), id));
        lvwAttachs.deferNotifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            // The chooser's main entry picks an existing video from external storage and its extra
            // entry records a new one; either way the result comes back under VIDEO_REQUEST.
            case R.id.solicitud_adjuntar_video:

                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                Intent pickVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                pickVideoIntent.setType("video/*");

                Intent chooserIntentVideo = new Intent(Intent.ACTION_CHOOSER);
                chooserIntentVideo.putExtra(Intent.EXTRA_INTENT, pickVideoIntent);
                chooserIntentVideo.putExtra(Intent.EXTRA_TITLE, "Seleccione la fuente");

                Intent[] intentArrayVideo = {takeVideoIntent};
                chooserIntentVideo.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArrayVideo);

                startActivityForResult(chooserIntentVideo, VIDEO_REQUEST);

                return true;

            case R.id.solicitud_menu_adjuntarImagen:
                adjuntarFoto();
                return true;

            case R.id.solicitud_menu_adjuntar_audio:

                // Records audio with whatever app handles the sound recording action; if none is
                // installed a toast explains it and nothing starts.
                Intent audioRequest = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                try{
                    startActivityForResult(audioRequest, AUDIO_REQUEST);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_apps_to_record_audio), Toast.LENGTH_LONG).show();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the entity type and the camera's file for onCreate. Takes the list the adapter holds
     * when there is one, so changes made through the adapter are saved, then writes it under the
     * key onCreateView reads back; any failure is only logged and the list goes unsaved.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("entityType", entityType);
        outState.putString("attachmentName", attachmentName);


        try {
            AdjuntosAdapter adapter = (AdjuntosAdapter) lvwAttachs.getAdapter();

            if ( adapter != null )
                attachs = adapter.getAdjuntos();

            outState.putParcelableArrayList("adjuntos", attachs);
        }
        catch (Exception e){
            Log.e("Tarea OT","Error al guadar estado activity: " + e.getMessage());
        }
    }

    /**
     * Opens the chooser when both camera and storage permissions are granted; otherwise, also when
     * a rationale should be shown, it requests both under IMAGE_REQUEST and
     * onRequestPermissionsResult resumes the flow.
     */
    private void adjuntarFoto()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            attachImage();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)) {

            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},IMAGE_REQUEST);
        }
        else {

            // No explanation needed, we can request the permission.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},IMAGE_REQUEST);
        }
    }

    private void attachImage() {
        try
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The target file is created and its path remembered before anything starts, so a
            // photo taken with the camera can be found once the result returns.
            Uri fileUri = Uri.fromFile(FileUtil.generateOutputMediaFile(getActivity(), FileUtil.MEDIA_TYPE_IMAGE));
            attachmentName = fileUri.getPath();

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhotoIntent.setType("image/*");

            // The gallery picker is the chooser's main intent and the camera capture is an extra
            // choice, so one prompt lets the user either take or pick an image.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, pickPhotoIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccione la fuente");

            Intent[] intentArray = {takePictureIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, IMAGE_REQUEST);
        }
        catch (Exception ex)
        {
            // Any failure building the output file or the intents ends the flow here; nothing is
            // started.
            Toast.makeText(getActivity(), "Ocurrió un problema al adjuntar la imagen " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first grant result, the camera permission, decides whether the chooser opens; an
     * empty array means the request was cancelled and counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case IMAGE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    attachImage();

                } else {

                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case IMAGE_REQUEST:

                // Any result code other than RESULT_CANCELED and RESULT_OK is ignored.
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), getString(R.string.join_image_cancel), Toast.LENGTH_LONG).show();
                        break;
                    case Activity.RESULT_OK:
                        try
                        {
                            // A picked image comes back as a Uri in data and is resolved to a file
                            // path; a camera capture was written to attachmentName and is handled
                            // in the else branch when no Uri comes back.
                            if ( data != null && data.getData() != null) {

                                Uri takenFilePhotoUri = data.getData();
                                String ruta = FileUtil.getRealPathFromURI(getActivity(), takenFilePhotoUri);
                                adjuntarAdjuntos(ruta, Adjunto.MediaType.Imagen);
                            }
                            else {
                                //Save an image in external storage
                                File file = new File(attachmentName);
                                // The capture is decoded at reduced size and inserted into the
                                // media store, and that new entry's path is what gets attached;
                                // the capture file is deleted afterwards, so the attachment never
                                // points at it.
                                Bitmap bitmap = FileUtil.decodeSampledBitmapFromFile(file.getAbsolutePath());
                                String urlImagen = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap , "ConsuMan_IMG", "Adjunto ConsuMan");
                                String ruta = FileUtil.getRealPathFromURI(getActivity(), Uri.parse(urlImagen));

                                adjuntarAdjuntos(ruta, Adjunto.MediaType.Imagen);

                                file.delete();
                            }
                        }
                        catch (Exception e)
                        {
                            // Failures while resolving, decoding or inserting the image end in a
                            // toast and nothing is attached.
                            Toast.makeText(getActivity(), "Ocurrió un error al guardar la imágen", Toast.LENGTH_LONG).show();
                        }

                        break;
                }
                break;

            case AUDIO_REQUEST: {
                switch (resultCode) {

                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), getString(R.string.join_audio_cancel), Toast.LENGTH_LONG).show();
                        break;
                    case Activity.RESULT_OK:
                        // A successful result with no data shows a failure toast; a result with
                        // data but no Uri is ignored without a message.
                        if ( data == null ) {
                            Toast.makeText(getActivity(), getString(R.string.join_file_fail), Toast.LENGTH_SHORT).show();
                        }
                        else if (data.getData() != null){
                            String ruta = FileUtil.getRealPathFromURI(getActivity(), data.getData());
                            adjuntarAdjuntos(ruta, Adjunto.MediaType.Audio);
                        }
                }
                break;
            }

            case VIDEO_REQUEST: {
                switch (resultCode) {

                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), getString(R.string.join_video_cancel), Toast.LENGTH_LONG).show();
                        break;
                    case Activity.RESULT_OK:
                        if ( data == null) {
                            Toast.makeText(getActivity(), getString(R.string.join_file_fail), Toast.LENGTH_SHORT).show();
                        }
                        else if (data.getData() != null){
                            String ruta = FileUtil.getRealPathFromURI(getActivity(), data.getData());
                            adjuntarAdjuntos(ruta, Adjunto.MediaType.Video);
                        }
                }
                break;
            }
        }
    }

    /**
     * Turns a file path into a new Adjunto for the current entity and shows it; a null path only
     * shows a failure toast.
     */
    private void adjuntarAdjuntos(String rutaArchivo, Adjunto.MediaType tipoMultimedia)
    {
        if(rutaArchivo != null) {

            File file = null;

            try {
                file = new File(rutaArchivo);
            }
            catch (Exception e) {
                Log.e("SR_Activity", "Error al crear arhivo " + tipoMultimedia.toString() +" " + e.getMessage());
            }

            if (file != null) {
                // A random UUID becomes the description and the size is stored twice, formatted
                // for display and in raw bytes; File.length() gives 0 for a missing file, so such
                // a path still yields an attachment of size 0.
                Adjunto dato = new Adjunto();
                dato.setIdEntidad(id);
                dato.setTipo(tipoMultimedia);
                dato.setTipoEntidad(entityType);
                String nombreAdjunto = UUID.randomUUID().toString();
                dato.setDescripcion(nombreAdjunto);
                dato.setPath(rutaArchivo);
                dato.setTamanio(Utils.formatFileSize(file.length()));
                dato.setFileName(file.getName());
                dato.setFileSize(file.length());
                dato.setSyncState(Adjunto.AttachSyncState.SYNC_NUEVA_ANDROID);

                // Appending changes the creator's list too, and actualizarLista rebuilds the
                // adapter so the new row appears.
                attachs.add(dato);
                actualizarLista();
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.join_file_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Drops the host's solicitud_ok item before adding this tab's attach items, so that action
        // is not offered while this tab builds the menu.
        if ( menu != null  ) {
            menu.removeItem(R.id.solicitud_ok);
        }

        inflater.inflate(R.menu.activity_tab_attachs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Deletion is offered only in edit mode and only for attachments in state SYNC_NUEVA_ANDROID;
     * any other long press does nothing.
     */
    public void deleteItem(final int position)
    {
        final Adjunto adjunto = attachs.get(position);

        if ( edit )
        {
            if (adjunto.getSyncState().getValue() == Adjunto.AttachSyncState.SYNC_NUEVA_ANDROID.getValue()){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // set pop_dialog title
                alertDialogBuilder.setTitle(getString(R.string.borrar) + " " + getString(R.string.attach));

                // set pop_dialog message
                alertDialogBuilder
                        .setMessage(getString(R.string.desea_eliminar) + getString(R.string.attach) + "?")
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.borrar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Removes by the position captured at the long press and
                                    // rebuilds the adapter; an out-of-range index or other failure
                                    // shows a toast instead.
                                    attachs.remove(position);
                                    actualizarLista();
                                } catch (Exception e) {
                                    Toast.makeText(context,getString(R.string.error_eliminar) + getString(R.string.attach), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancelar), null);

                // create alert pop_dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
    }
}
