/*
 * Moves attachment records between the server and the local attachment table, using the serviceURL
 * and token inherited from SynchronizationTask. synchronize streams a JSON response into Adjunto
 * entities and inserts them into the first adapter it is given. uploadData base64-encodes the
 * contents of every attachment not yet synced, posts them in one JSON request, and marks the ids
 * the server returns as synced. download saves one server file into the public Downloads folder
 * and refuses any file name that resolves outside it.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.zaltara.data_access.AttachmentBAdapter;
import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.Adjunto;
import com.zaltara.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAttachs extends SynchronizationTask {
    public SyncAttachs(String serviceURL, Context context, String token) {
        super(serviceURL,context,token);
    }

    @Override
    protected boolean synchronize(JsonReader reader, DBAdapterBase... dbAdapters) throws UnauthorizedDeviceException {
        try{
            String sResult = "";
            ArrayList<Adjunto> response = new ArrayList<Adjunto>();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                // "result" is matched ignoring case, but "data" and "errorMessage" must match
                // exactly.
                if (name.equalsIgnoreCase("result") ){
                    sResult = reader.nextString();

                    // Both "token-expired" and "session-expired" throw with the same
                    // "token-expired" message; any other result value lets parsing go on.
                    if ("token-expired".equals(sResult)){
                        throw new UnauthorizedDeviceException("token-expired");
                    }
                    else if ("session-expired".equals(sResult)){
                        throw new UnauthorizedDeviceException("token-expired");
                    }

                } else if (name.equals("data") && reader.peek() != JsonToken.NULL) {
                    reader.beginArray();

                    while (reader.hasNext()) {

                        // Each array element becomes one Adjunto. Unknown field names are skipped,
                        // so extra server fields do not break the parse.
                        Adjunto entity = new Adjunto();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String fieldname = reader.nextName();
                            if (fieldname.equalsIgnoreCase("name")){
                                entity.setDescripcion(reader.nextString());
                            } else if (fieldname.equalsIgnoreCase("id") ){
                                entity.setId(reader.nextInt());
                            }
                            else if (fieldname.equalsIgnoreCase("fileName") ){
                                entity.setFileName(reader.nextString());
                            }
                            else if (fieldname.equalsIgnoreCase("entityTypeId") ){
                                // The raw value is always kept. -1002 and -1003 both map to
                                // Solicitud and -1001 to TareaOT, while any other value leaves the
                                // entity type as Adjunto sets it by default.
                                int entityTypeId = reader.nextInt();
                                entity.setTipoEntidadOriginal(entityTypeId);
                                if (entityTypeId == -1002){
                                    entity.setTipoEntidad(Adjunto.TipoEntidad.Solicitud);
                                }
                                else if (entityTypeId == -1001){
                                    entity.setTipoEntidad(Adjunto.TipoEntidad.TareaOT);
                                }
                                else if (entityTypeId == -1003){
                                    entity.setTipoEntidad(Adjunto.TipoEntidad.Solicitud);
                                }

                            }
                            else if (fieldname.equalsIgnoreCase("entityId") ){
                                entity.setIdEntidad(reader.nextInt());
                            }
                            else if (fieldname.equalsIgnoreCase("fileSize") ){
                                // nextInt throws for a size beyond int range, and the catch below
                                // turns that into a false return. The raw size is stored, and a
                                // formatted copy is stored for display.
                                long filesize = reader.nextInt();
                                entity.setTamanio(Utils.formatFileSize(filesize));
                                entity.setFileSize(filesize);
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        // Downloaded records have no local file, so path holds the "[download]"
                        // placeholder. They get SYNC_CONSUMAN, the same state uploadData writes
                        // after a successful upload. The type is always Imagen, whatever the
                        // server sent.
                        entity.setPath("[download]");
                        entity.setSyncState(Adjunto.AttachSyncState.SYNC_CONSUMAN);
                        entity.setTipo(Adjunto.MediaType.Imagen);

                        response.add(entity);
                    }

                    reader.endArray();
                }
                else if (name.equals("errorMessage") && reader.peek() != JsonToken.NULL) {
                    String errorMessage = reader.nextString();

                    Log.e("DEVICE_UNAUTHORIZED",errorMessage);
                    // Parsing stops here, and no entity parsed so far gets inserted, because
                    // inserts happen only after the whole response is read.
                    throw new UnauthorizedDeviceException(errorMessage);
                }

                else {
                    reader.skipValue();
                }
            }
            reader.close();

            // Inserts go only to the first adapter, inside a non-exclusive transaction that starts
            // here. An empty or absent "data" inserts nothing and still returns true.
            dbAdapters[0].beginTransactionNonExclusive();

            for (Adjunto e : response) {
                dbAdapters[0].insert(e);
            }

            return true;
        }catch (UnauthorizedDeviceException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * serverUrl is a full URL and is not joined to serviceURL. Returns true when there is nothing
     * to upload or when the server answers "success". Returns false on a non-200 status, any other
     * result, or any exception.
     */
    public boolean uploadData(String serverUrl, AttachmentBAdapter dbAdapter) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(serverUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            // The connection opens before the table is read. With no unsynced rows the method
            // returns true without sending a body, and finally still disconnects.
            urlConnection.connect();

            ArrayList<Object> data = dbAdapter.selectAllNoSync();

            if (data.isEmpty()) return true;

            Gson gson = new Gson();

            Adjunto adj;
            for(int i=0; i < data.size(); i++) {
                // selectAllNoSync returns plain Objects, and each one is cast to Adjunto.
                adj = (Adjunto) data.get(i);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (adj.getTipo() == Adjunto.MediaType.Imagen){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // Images are decoded as RGB_565 and re-encoded as JPEG at quality 75, so the
                    // uploaded bytes differ from the file on disk. A missing or undecodable file
                    // makes decodeFile return null, and the exception that follows ends the whole
                    // upload with false.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;

                    Bitmap bmp = BitmapFactory.decodeFile(adj.getPath(),options);

                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                }
                else if (adj.getTipo() == Adjunto.MediaType.Audio || adj.getTipo() == Adjunto.MediaType.Video){
                    File file = new File(adj.getPath());
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    // Audio and video are copied raw through a buffer the size of the file. Other
                    // media types leave baos empty, so their bytes field becomes an empty string.
                    byte[] audio = new byte[(int) file.length()];

                    int bytesRead = 0;
                    while ((bytesRead = in.read(audio)) != -1) {
                        baos.write(audio, 0, bytesRead);
                    }

                    in.close();
                }
                // Base64.DEFAULT inserts line breaks. A new GUID is generated on
                // every upload attempt.
                adj.setBytes(Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT));
                adj.setGuid(UUID.randomUUID().toString());
            }

            // Every attachment, with its base64 contents, goes into one JSON array in one request,
            // so memory use grows with the total size of all pending files.
            String jsonstring = gson.toJson(data);


            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(jsonstring.getBytes());
            wr.close();


            // A non-200 status skips the sync-state updates and returns false.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;

                while ((inputStr = bufferedReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);

                // A success reply looks like {"result":"success","data":[{"id":"7"}]}, which calls
                // updateSyncState(SYNC_CONSUMAN value, "7"). Only ids the server lists are marked,
                // and a missing "result" or "data" key throws JSONException, which gives false.
                JSONObject jsonObject = new JSONObject(responseStrBuilder.toString());

                if (jsonObject.getString("result").equalsIgnoreCase("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = (JSONObject) jsonArray.get(i);
                        String id = jsonobject.getString("id");
                        dbAdapter.updateSyncState(Adjunto.AttachSyncState.SYNC_CONSUMAN.getValue(), id);
                    }
                } else {
                    Log.e("Error al sincronizar", "Error al intentar subir los archivos adjuntos");
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("Error al sincronizar",String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return true;
    }

    /**
     * endpoint is relative to serviceURL, and the file is written as fileName inside the public
     * Downloads folder.
     */
    public boolean download(String endpoint, String fileName){
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(serviceURL + endpoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String path =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                String fullPath = path + System.getProperty("file.separator") + fileName;
                File destinationFile = new File(fullPath);

                String basePath = new File(path).getCanonicalPath();
                String destinationPath = destinationFile.getCanonicalPath();
                // The canonical paths are compared before any file is created. For example, "../x"
                // resolves outside Downloads and returns false. The separator added to basePath
                // stops a sibling folder whose name begins with the same text, such as
                // "Downloads2", from passing the prefix check.
                if (!destinationPath.startsWith(basePath + File.separator)) {
                    Log.e("Error al descargar", "Nombre de archivo no valido: " + fileName);
                    bufferedReader.close();
                    return false;
                }

                OutputStream output = new FileOutputStream(destinationFile);
                // Copies the body in 4096-byte chunks until read returns -1.
                byte data[] = new byte[4096];
                int count;

                while ((count = urlConnection.getInputStream().read(data)) != -1) {
                    output.write(data, 0, count);
                }


                output.close();
                bufferedReader.close();
            } else {
                // A non-200 status returns false, and no file is created.
                return false;
            }
        } catch (Exception e) {
            Log.e("Error al descargar",String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return true;
    }
}
