/*
 * Logs a user in against a web service and mirrors the returned profile into local storage. login
 * sends the password and istoken as a form POST to serviceURL plus "login/" and the encoded
 * username. It parses the JSON reply into a Usuario with its permits and system configuration
 * entries. Then, inside a transaction begun through the user adapter, it replaces the stored user,
 * permits and configuration, unless the account carries a drop date. ValidateToken posts a
 * password grant to the token endpoint and returns the parsed JSON reply. Both methods return null
 * on a non-200 status or any exception, after logging the message.
 */
package com.zaltara.synchronizationrequest;

import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.PermisoDBAdapter;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.ConfiguracionSistema;
import com.zaltara.entities.Layout;
import com.zaltara.entities.Permiso;
import com.zaltara.entities.Usuario;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLogin {
    protected Context context = null;
    protected String serviceURL = "";

    public SyncLogin(String serviceURL, Context context){
        this.serviceURL = serviceURL;
        this.context = context;
    }

    /**
     * Returns the built Usuario only when the server answers 200 with a JSON object holding every
     * required key; otherwise it returns null.
     */
    public Usuario login(String username, String password, String istoken){
        HttpURLConnection connection=null;
        Usuario response = null;
        UserDBAdapter userDBAdapter = new UserDBAdapter(context);
        String url = null;

        try{
            // serviceURL is concatenated without a separator, so it must already end in "/". The
            // username goes through encodePathSegment, so "ana maria" becomes the path segment
            // "ana%20maria".
            url = serviceURL + String.format("login/%s",encodePathSegment(username));
            URL urlconnection = new URL(url);
            connection = (HttpURLConnection) urlconnection.openConnection();
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.connect();

            DataOutputStream printout = new DataOutputStream(connection.getOutputStream ());
            // Both values are form-encoded, so the body is plain ASCII. The default-charset
            // getBytes() therefore yields the same bytes as UTF-8 would.
            printout.write(("password=" + URLEncoder.encode(password, "UTF-8")
                    + "&istoken=" + URLEncoder.encode(istoken, "UTF-8")).getBytes());
            printout.close();

            // Any other status skips parsing entirely and falls through with response still null,
            // without throwing.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader reader = null;
                StringBuilder stringBuilder;
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line="";
                stringBuilder = new StringBuilder();
                // readLine drops the line breaks, which is harmless for JSON because whitespace
                // between tokens carries no meaning.
                while( (line = reader.readLine()) != null ){
                    stringBuilder.append(line);
                }
                reader.close();
                line = stringBuilder.toString();
                JSONObject jsonData = new JSONObject(line);
                // The transaction is begun before cleanTable. The wipe and every insert below are
                // then marked successful only if setTransactionSuccessful is reached. A getter
                // that throws part-way leaves the transaction unmarked, and the finally block
                // closes it.
                userDBAdapter.beginTransaction();
                userDBAdapter.cleanTable();

                // getJSONArray throws JSONException when the key is missing or not an array, so
                // both arrays are required even when empty.
                JSONArray permisosArray = jsonData.getJSONArray("permisos");
                JSONArray configuracionSistemaArray = jsonData.getJSONArray("configuracionSistema");
                JSONObject permisoJSON, configuracionJSON;
                ArrayList<Permiso> permisos = new ArrayList<>();
                ArrayList<ConfiguracionSistema> configuracionSistemas = new ArrayList<>();

                //Reading permits
                for(int i=0;i<permisosArray.length();i++){
                    // The cast assumes every element is an object. Anything else throws
                    // ClassCastException, which the generic catch turns into a null result.
                    permisoJSON = (JSONObject) permisosArray.get(i);
                    int idOpcionMenu = permisoJSON.getInt("idOpcionMenu");
                    boolean allowToSee = permisoJSON.getBoolean("consultar");
                    boolean allowToEdit = permisoJSON.getBoolean("modificar");
                    boolean allowToInsert = permisoJSON.getBoolean("insertar");
                    boolean allowToDelete = permisoJSON.getBoolean("eliminar");

                    //Create and add the permit object
                    permisos.add(new Permiso(idOpcionMenu, allowToSee,allowToEdit,allowToInsert,allowToDelete));
                }

                //Reading system configurations
                for(int i=0;i<configuracionSistemaArray.length();i++){
                    configuracionJSON = (JSONObject) configuracionSistemaArray.get(i);
                    int idParametroSistema = configuracionJSON.getInt("idParametroSistema");
                    boolean enabled = configuracionJSON.getBoolean("enabled");
                    String valor = configuracionJSON.getString("valor");

                    configuracionSistemas.add(new ConfiguracionSistema(idParametroSistema, enabled, valor));
                }
                // Create the user object
                response = new Usuario();
                // The nested "personal" and "grupo" objects are required. getJSONObject throws if
                // either is missing or null.
                response.setId(jsonData.getInt("id"));
                response.setUser_name(jsonData.getString("username"));
                response.setPassword(jsonData.getString("password"));
                response.setId_personal(jsonData.getJSONObject("personal").getInt("id"));
                response.setNombres_personal(jsonData.getJSONObject("personal").getString("nombre"));
                response.setApellidos_personal(jsonData.getJSONObject("personal").getString("apellido"));
                response.setId_grupo(jsonData.getJSONObject("grupo").getInt("id"));
                response.setPuedeAutorizar(jsonData.getBoolean("autorizaSolicitud"));
                response.setCanAuthorizeReceipt(jsonData.getBoolean("autorizaComprobante"));
                response.setCanGenerateWO(jsonData.getBoolean("puedeGenerarOT"));
                response.setEmpresa(jsonData.getString("empresa"));
                response.setEsAdministrador(jsonData.getJSONObject("grupo").getBoolean("esAdministrador"));
                response.setPermisos(permisos);
                response.setSystemConfiguration(configuracionSistemas);
                // isNull is true for both an absent key and an explicit JSON null. The user is
                // therefore marked deleted when either the personal object or the top level holds
                // any non-null fechaBaja. Example: a top-level null with a personal date still
                // gives deleted.
                if( !jsonData.getJSONObject("personal").isNull("fechaBaja") || !jsonData.isNull("fechaBaja") ) {
                    response.setDeleted(true);
                }else{
                    response.setDeleted(false);
                }

                // The layout is optional. When it is absent or null, no Layout is set on the
                // Usuario.
                if(!jsonData.isNull("layout")) {
                    Layout myLayout = new Layout();
                    myLayout.setId(jsonData.getJSONObject("layout").getString("id"));
                    myLayout.setDescripcion(jsonData.getJSONObject("layout").getString("descripcion"));
                    response.setLayout(myLayout);
                }

                //save and replace user, permits and system configuration
                if(!response.isDeleted()) {
                    userDBAdapter.insert(response);
                    PermisoDBAdapter permisoDBAdapter = new PermisoDBAdapter(this.context);
                    // Each table is cleaned and then refilled, so the stored set always equals the
                    // server's list. An empty array leaves the table empty.
                    permisoDBAdapter.cleanTable();
                    for(Permiso permiso:permisos){
                        permisoDBAdapter.insert(permiso);
                    }
                    //Save system configuration
                    ConfiguracionSistemaDBAdapater configuracionSistemaDBAdapater = new ConfiguracionSistemaDBAdapater(this.context);
                    configuracionSistemaDBAdapater.cleanTable();
                    for(ConfiguracionSistema configuracionSistema:configuracionSistemas){
                        configuracionSistemaDBAdapater.insert(configuracionSistema);
                    }
                }

                userDBAdapter.setTransactionSuccessful();
                userDBAdapter.endTransaction();
            }

        }catch(JSONException jsonex){
            // The result is reset to null because the exception may arrive after the Usuario was
            // already created, for example when "empresa" is missing.
            Log.e("CONSUMAN Mobile", String.valueOf(jsonex.getMessage()));
            response = null;
        }catch(Exception ex){
            Log.e("Error al descargar", String.valueOf(ex.getMessage()));
            response = null;
        }finally {
            // This only ends the transaction when it is still open, which happens after an
            // exception thrown between begin and end. On the normal path it was already ended
            // above, and on a non-200 status it was never begun.
            if(userDBAdapter.inTransaction()) userDBAdapter.endTransaction();
            if(connection != null) connection.disconnect();
        }

        return response;

    }

    /**
     * URLEncoder applies form encoding, where a space becomes "+", but in a URL path "+" is a
     * literal plus. A plus in the input is already "%2B", so only spaces are changed: "a b+c"
     * becomes "a+b%2Bc" and then "a%20b%2Bc".
     */
    private static String encodePathSegment(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Returns the token response as a JSONObject. It returns null on a non-200 status, on an
     * unparsable body, on any exception, or when the body contains one of the rejection markers.
     */
    public JSONObject ValidateToken(String username, String password){

        HttpURLConnection connection=null;
        JSONObject response = null;

        try{
            URL url = new URL(serviceURL+"/token");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type" ,"application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            // The form body has the shape grant_type=password&username=...&password=..., with each
            // value URL-encoded in UTF-8.
            String urlParameters = "grant_type=password&"
                    + URLEncoder.encode("username", "UTF-8") + "="
                    + URLEncoder.encode(username, "UTF-8");
            urlParameters+= "&"+URLEncoder.encode("password", "UTF-8") + "="
                    + URLEncoder.encode(password, "UTF-8");

            connection.connect();
            DataOutputStream printout = new DataOutputStream(connection.getOutputStream ());
            printout.write(urlParameters.getBytes());
            printout.close();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader reader = null;
                StringBuilder stringBuilder;
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line="";
                stringBuilder = new StringBuilder();
                while( (line = reader.readLine()) != null ){
                    stringBuilder.append(line);
                }
                reader.close();
                // The markers are searched in the raw text before any parsing, and a match
                // anywhere in the body yields null. To a caller this is indistinguishable from a
                // network or parse failure.
                if(!stringBuilder.toString().contains("DEVICE_UNAUTHORIZED") && !stringBuilder.toString().contains("WS_VERSION_INVALID")) {
                    response = new JSONObject(stringBuilder.toString());
                }
            }

        }catch(JSONException jsonex){
            Log.e("CONSUMAN Mobile", String.valueOf(jsonex.getMessage()));
            response = null;
        }catch(Exception ex){
            Log.e("Error al descargar", String.valueOf(ex.getMessage()));
            response = null;
        }finally {
            if(connection != null) connection.disconnect();
        }
        return response;
    }
}
