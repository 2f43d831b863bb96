package com.zaltara.synchronizationrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.AttachmentBAdapter;
import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase abstracta que debe heredar cada clase interesada en la sincronizacion de datos con el
 * servicio web REST de consulta.
 * Descarga los datos y se sincroniza con la base de datos local que se tenga.
 */

public abstract class SynchronizationTask {

    protected String serviceURL;
    protected Context context;
    protected AttachmentBAdapter adjuntoAdapter;
    public String token;

    public AttachmentBAdapter getAdjuntoAdapter() {
        return adjuntoAdapter;
    }

    public void setAdjuntoAdapter(AttachmentBAdapter adjuntoAdapter) {
        this.adjuntoAdapter = adjuntoAdapter;
    }
    
    /**
     * @param serviceURL El host del servicio a consumir.
     * @param context El repositorio que pueda consumir al servicio
    * @param token Token de seguridad
     **/
    public SynchronizationTask(String serviceURL, Context context, String token) {
        this.serviceURL = serviceURL;
        this.context = context;
        this.token = token;
    }

    /**
     * Hace la descarga de datos desde el servicio (o sea carga el string que devuelve el servicio) y luego
     * sincroniza los datos mediante synchronize
     * @param url la url de consulta a los servicios web por REST (con los filtros posteriores a la base de la misma
     *            la url de base se pasa por el constructor)
     * @param adapter el adapter que inserta en sql los datos que se descagan. Se usa cuando la conexion es
     *                exitosa
     * @return true si la sincronizacion fue exitosa
     */
    public boolean downloadData(String url, String filters, DBAdapterBase... adapter) throws UnauthorizedDeviceException {
        if (!ValidateToken())
            return false;

        HttpURLConnection urlConnection = null;
        try {
            URL requestURL = new URL(serviceURL + url);

            //Preparando la conexion
            urlConnection = (HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Authorization", token);
            //Realizar la conexion al servicio
            urlConnection.connect();
            int intResponseCode = urlConnection.getResponseCode();

            //Evaluando el resultado
            if (intResponseCode== HttpURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                JsonReader rd = new JsonReader(r);
                rd.setLenient(true);
                //muy importante, vamos a borrar todo lo que hay en la tabla para luego insertar lo q vaya a llegar del servicio
                    for(int counter = 0 ; counter < adapter.length ; counter++)
                        adapter[counter].cleanTable();

                    if (!synchronize(rd, adapter))
                        return false;
                if(adapter[0].inTransaction())
                    adapter[0].setTransactionSuccessful();

                return true;
            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icono)
                        .setContentTitle("Error de sincronizaci\u00F3n")
                        .setContentText("No se puede conectar con el WebService. Error: " + intResponseCode);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(4242908, mBuilder.build());
                return false;
            }

        }
        catch (JSONException e){
            Log.e("CONSUMAN Mobile", String.valueOf(e.getMessage()));
            return false;
        } catch(UnauthorizedDeviceException e){
           //lo relanzo para que lo atrape el superior
            throw e;
        }
        catch (Exception ex) {
            Log.e("Error al descargar", String.valueOf(ex.getMessage()));
            return false;
        } finally {
            if(adapter[0].inTransaction())
                adapter[0].endTransaction();

            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }



    /**
     * incluye la logica para subir datos desde el celular hacia el servidor.
     * @param relativeURL contiene la url desde la url base (la misma que se pasa por constructor)
     * @return true si se completo la operacion con exito
     */
    public boolean uploadData( String relativeURL, DBAdapterBase adapter,  Context ctxt){
        //se envian los datos no sincronizados al servidor
        if(!ValidateToken())
            return  false;

        HttpURLConnection urlConnection = null;
        try {
            URL requestURL = new URL(serviceURL + relativeURL);
            //Preparando la conexion
            urlConnection = (HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            //obtenemos datos de la base para pasarlo por el servicio
            ArrayList<Object> lst = adapter.selectAllNoSync();
            if(lst.isEmpty())
                return true;
            String jsonString = new Gson().toJson(lst);

            // Enviar datos hacia el servicio
            DataOutputStream oStream = new DataOutputStream(urlConnection.getOutputStream());
            oStream.write(jsonString.getBytes());
            oStream.close();

            //Leer la respuesta del servicio
            int HttpResult = urlConnection.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null)
                    sb.append(line);
                br.close();

                //LA RESPUESTA ES UN JSON QUE CONTIENE LOS ID ANTERIORES Y LOS
                //ASIGNADOS POR EL SERVIDOR, ADEMAS DEL RESULTADO DE VALIDACION

                JSONObject response = new JSONObject(sb.toString());

                if(response.getString("result").equals("success")) {
                    JSONArray responseArray = response.getJSONArray("data");
                    for(int i= 0; i<responseArray.length();i++) {
                        JSONObject singleObject = (JSONObject) responseArray.get(i);
                        String oldId = singleObject.getString("id");
                        int currentId = singleObject.getInt("newId");
                        if(adjuntoAdapter!=null)
                            adjuntoAdapter.updateId(currentId, Integer.parseInt(oldId));
                        adapter.delete(Integer.parseInt(oldId));
                    }
                }
                else {
                    String errorMessage = response.getString("errorMessage");
                    JSONObject data = null;
                    if(response.has("data") && !response.isNull("data"))
                         data = response.getJSONObject("data");

                    if(data!=null)
                        if(data.has("errorCode"))
                            if(data.has("errorCode") && !data.isNull("errorCode")){
                                int errorCode = data.getInt("errorCode");
                                switch (ErrorCode.getByID(errorCode)){
                                    case HasWorkOrder:
                                       if(data.has("entityId")){
                                             int idSolicitudaBorrar =  data.getInt("entityId");
                                            adapter.delete(idSolicitudaBorrar);
                                        }
                                }

                            }


                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(ctxt.getApplicationContext(),
                                    "notify_001");

                    mBuilder.setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("Problemas al sincronizar")
                            .setContentText("Ocurrio un problema al sincronizar con consuman");
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    long[] pattern = {500,500,500,500,500,500,500,500,500};

                    mBuilder.setVibrate(pattern);

                    mBuilder.setStyle(new NotificationCompat.InboxStyle());

                    mBuilder.setSound(uri);

                    bigText.bigText(errorMessage);

                    mBuilder.setStyle(bigText);

                    NotificationManager mNotificationManager =
                            (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        String channelId = "notify_001";
                        NotificationChannel channel = new NotificationChannel(
                                channelId,
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(channel);
                    }

                   mNotificationManager.notify(1, mBuilder.build());

                    Log.e("Error al subir", errorMessage);
                    return false;
                }
            }
            else{
                Log.e("CONSU MAN Mobile", urlConnection.getErrorStream().toString());
                return false;
            }
        }
        catch (Exception ex) {
            Log.e("Error al subir", String.valueOf(ex.getMessage()));
            return false;

        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return true;
    }
     /* Metodo que chequea que la credencial sea valida y,
        si el token vencio, solicita uno nuevo
        */
    private boolean ValidateToken(){
        //esta logica es para chequear que la fecha del token no haya vencido!!
        try {
            AccountManager  accountManager = AccountManager.get(context);
            Account[] account = accountManager.getAccountsByType("consumanrequest.com");
            String dateString= accountManager.getUserData(account[0], "expires_in");
            String userName= accountManager.getUserData(account[0], "userName");
            String password= accountManager.getUserData(account[0], "password");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateString);
            //si el token vencio se solicita uno nuevo
            if(Calendar.getInstance().getTime().after(date)) {
                SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
                String url =prefs.getString("url_consuman", "http://sync-server.example"); //el url de la empresa;
                SyncLogin syncLoginTask = new SyncLogin(url, context);
                JSONObject result = syncLoginTask.ValidateToken(userName, password);

                if(result.toString().contains("error"))
                    if ("invalid_grant".equals(result.getString("error"))) {
                        //se notifica al usuario
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Credencial Inválida.")
                                .setContentText("Las credenciales del usuario fueron modificadas, comuníquese con el administrador.");
                        NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(42429089, mBuilder.build());

                        return false;
                    }

                //se guarda el nuevo token en la cuenta
                accountManager.setUserData(account[0], "token", result.getString("access_token"));
                accountManager.setUserData(account[0], "expires_in", result.getString(".expires"));
                token = result.getString("access_token");
            } else
                token = accountManager.getUserData(account[0], "token");
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Se encarga de traer los datos desde el json y armar las entidades para luego
     * sincronizar con la base de datos sql que se esté usando.
     * @return true o false de acuerdo al resultado de la sincronizacion (contemplando todos los procesos que incluye)
     */
    protected abstract boolean synchronize(JsonReader reader, DBAdapterBase... adapters) throws UnauthorizedDeviceException;

}
