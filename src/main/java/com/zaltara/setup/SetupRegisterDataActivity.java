/*
 * Registers a new claimant on first setup and creates the device account for the sync service. On
 * creation, if an account of type "consumanrequest.com" already exists, it opens the sync screen;
 * otherwise it clears local tables and pre-fills the form from the stored claims user. Next
 * validates the form, builds the shared usuario field and starts a background task. That task gets
 * a token through SyncLogin and then posts usuario to the register endpoint. Only when both steps
 * succeed does finishLogin store the token and profile data on a new account and open
 * SyncProgressActivity.
 */
package com.zaltara.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltara.consumanrequest.R;
import com.zaltara.consumanrequest.SyncProgressActivity;
import com.zaltara.data_access.DBAdapter;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.Usuario;
import com.zaltara.synchronizationrequest.SyncLogin;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupRegisterDataActivity extends AppCompatActivity {

    /**
     * Form inputs; they are read on the UI thread when Next is pressed, and finishLogin reads the
     * name fields again to build the account name.
     */
    private EditText etxtDoc, etxtApellido, etxtNombre, etxtEmail, etxtTelefono;
    private Spinner spTipoDoc;
    /**
     * Index 0 holds the prompt string, so the five document types sit at positions 1 to 5 and
     * position 0 means no type was chosen.
     */
    private ArrayList<String> listTipoDoc;
    private UserDBAdapter dbUsuario;
    /**
     * Pre-filled from the stored claims user in onCreate and replaced by a new object on Next;
     * registerUserClaims serializes it and finishLogin copies its document and name fields into
     * the account.
     */
    private Usuario usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_register_data);
        // The same helper instance is reused below to clear the tables when no account exists yet.
        DBAdapter mDbHelper = new DBAdapter(getApplicationContext());
        mDbHelper.open();
        mDbHelper.close();

        //seteo la url configurada de los servicios
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on every creation, so the "url_consuman" preference always ends up holding the
        // current service URL from resources.
        sharedPreferences.edit().putString("url_consuman", getString(R.string.url_servicios)).apply();

        //verificar si existe una cuenta de usuario
        try {
            AccountManager am = AccountManager.get(this);
            // Accounts of this type are created by finishLogin, so one already existing means
            // setup was done; the sync screen then gets the fixed id 1. finish() does not end
            // onCreate, so the rest of the form setup still runs.
            Account[] accounts = am.getAccountsByType("consumanrequest.com");
            if(accounts.length > 0){
                //Inicio Actividad de sync
                Intent intent = new Intent(this, SyncProgressActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("idUsuario", 1);
                startActivity(intent);
                finish();
            }
            else{
                //si no habia usuario registrado limpio la tablas
                mDbHelper.cleanTables();
            }
        }
        catch(Exception e){
            // A failure in the account lookup or table cleaning is only printed, and the form is
            // still shown.
            e.printStackTrace();
        }

        dbUsuario = new UserDBAdapter(this);
        try {
            // If this throws, usuario stays null and the fields below are left empty.
            usuario = dbUsuario.getUsuarioClaims();
        } catch (Exception e) {
            e.printStackTrace();
        }

        spTipoDoc = findViewById(R.id.tipo_doc);
        etxtDoc = findViewById(R.id.documento);
        etxtNombre = findViewById(R.id.nombre);
        etxtApellido = findViewById(R.id.apellido);
        etxtEmail = findViewById(R.id.email);
        etxtTelefono = findViewById(R.id.telefono);
        // The phone number is not pre-filled; the document type is selected further down, after
        // the adapter exists.
        if(usuario != null){
            etxtDoc.setText(usuario.getDocumento());
            etxtNombre.setText(usuario.getNombres_personal());
            etxtApellido.setText(usuario.getApellidos_personal());
            etxtEmail.setText(usuario.getEmail());
        }

        listTipoDoc = new ArrayList<String>();
        listTipoDoc.add("DNI");
        listTipoDoc.add("Pasaporte");
        listTipoDoc.add("CI");
        listTipoDoc.add("LE");
        listTipoDoc.add("LC");
        // The prompt is inserted last but at index 0, which moves DNI to position 1; Next rejects
        // position 0.
        listTipoDoc.add(0,getString(R.string.doc_type));
        spTipoDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listTipoDoc);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipoDoc.setAdapter(adapter);
        // The selection is made after the adapter is attached, which resets it; a stored type not
        // in the list leaves the prompt selected.
        if(usuario != null && listTipoDoc.contains(usuario.getTipoDocumento()))
            spTipoDoc.setSelection(listTipoDoc.indexOf(usuario.getTipoDocumento()));

        Button buttonNext = findViewById(R.id.next_button);
        Button buttonPrev = findViewById(R.id.prev_button);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one error is
                // shown at a time. The phone number is optional.
                if (TextUtils.isEmpty(etxtDoc.getText())) {
                    etxtDoc.setError("Campo obligatorio");
                    return;
                }
                // A Spinner has no error text of its own, so a missing type is reported on the
                // document field.
                if (spTipoDoc.getSelectedItemPosition() == 0){
                    etxtDoc.setError("Seleccione tipo documento");
                    return;
                }
                if(TextUtils.isEmpty(etxtNombre.getText())){
                    etxtNombre.setError("Campo obligatorio");
                    return;
                }
                if(TextUtils.isEmpty(etxtApellido.getText())){
                    etxtApellido.setError("Campo obligatorio");
                    return;
                }
                if(TextUtils.isEmpty(etxtEmail.getText())){
                    etxtEmail.setError("Campo obligatorio");
                    return;
                }

                // A new object is built on every press, with id -1, every permission flag false,
                // and the first name used for both the user name and the password.
                usuario = new Usuario();
                usuario.setId(-1);
                usuario.setUser_name(etxtNombre.getText().toString());
                usuario.setPuedeAutorizar(false);
                usuario.setCanGenerateWO(false);
                usuario.setCanAuthorizeReceipt(false);
                usuario.setEsAdministrador(false);
                usuario.setPassword(etxtNombre.getText().toString());
                usuario.setId_personal(-1);
                // A document with letters or one above Integer.MAX_VALUE (for example 3000000000)
                // is shown as an error on the document field, like the checks above.
                try {
                    usuario.setId_grupo(Integer.parseInt(etxtDoc.getText().toString()));
                } catch (NumberFormatException e) {
                    etxtDoc.setError("Número de documento inválido");
                    return;
                }
                usuario.setDocumento(etxtDoc.getText().toString());
                usuario.setTipoDocumento(spTipoDoc.getSelectedItem().toString());
                usuario.setNombres_personal(etxtNombre.getText().toString());
                usuario.setApellidos_personal(etxtApellido.getText().toString());
                usuario.setEmail(etxtEmail.getText().toString());
                usuario.setTelefono(etxtTelefono.getText().toString());

                // Every field has been read on the UI thread by this point; login only starts the
                // background task and returns at once.
                login("UsuarioCMClaims", "CLAIMS_PASSWORD_PLACEHOLDER");
            }
        });

        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back always opens a new WelcomeActivity and closes this screen.
                Intent intent = new Intent().setClass(SetupRegisterDataActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Receives the Intent built in doInBackground; a userId above 0 from KEY_USERDATA means login
     * succeeded. The account name is the first name and last name joined by one space, and the
     * type comes from the "accountType" extra.
     */
    private void finishLogin(Intent intent) {
        AccountManager mAccountManager = AccountManager.get(getBaseContext());
        String accountDisplayName = etxtNombre.getText().toString() + " " + etxtApellido.getText().toString();
        String password = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        int userId = intent.getIntExtra(AccountManager.KEY_USERDATA, 0);
        final Account account = new Account(accountDisplayName, intent.getStringExtra("accountType"));
        if (userId > 0) {//auth ok
            //is there a previous login
            if (getIntent().getBooleanExtra(SetupRegisterActivity.ARG_IS_ADDING_NEW_ACCOUNT, true)) {//no
                String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                String userToken = intent.getStringExtra("token");
                int expires_in = intent.getIntExtra("expires_in", 0);
                // The token goes under the type "key" and the profile fields as user data, which
                // the sync code can read back by these keys.
                mAccountManager.addAccountExplicitly(account, password, null); //save account
                //save key
                mAccountManager.setAuthToken(account, "key", authToken);
                //save others data
                mAccountManager.setUserData(account, "userId", String.valueOf(userId));
                mAccountManager.setUserData(account, "token", userToken);
                mAccountManager.setUserData(account, "userName", "UsuarioCMClaims");
                mAccountManager.setUserData(account, "password", password);
                mAccountManager.setUserData(account, "documentType", usuario.getTipoDocumento());//document type
                mAccountManager.setUserData(account, "document", usuario.getDocumento());//document number
                mAccountManager.setUserData(account, "lastName", usuario.getApellidos_personal());//last names
                mAccountManager.setUserData(account, "names", usuario.getNombres_personal());//names
                mAccountManager.setUserData(account, "withLogin", "False");//tiene que ir False
                // Expiry is the current time plus expires_in seconds in the device time zone, for
                // example 10:00:00 plus 3600 gives 11:00:00 on the same day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //formato con el que se guarda las fechas
                //fecha de expiracion
                Calendar c = Calendar.getInstance();
                c.setTime(Calendar.getInstance().getTime());
                c.add(Calendar.SECOND, expires_in);
                mAccountManager.setUserData(account, "expires_in", sdf.format(c.getTime()));
            } else {//password changed
                // Only the password of the account with this display name is updated; no user data
                // is written.
                mAccountManager.setPassword(account, password);
            }
            //ir a la Actividad del SINC
            Intent intentSinc = new Intent(SetupRegisterDataActivity.this, SyncProgressActivity.class);
            intentSinc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentSinc.putExtra("idUsuario", userId);
            startActivity(intentSinc);
            setResult(RESULT_OK, intent);
            finish();
        } else //auth failed
            Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.login_incorrecto), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the claimant built on Next as JSON to the register endpoint. Returns true only for a
     * 200 answer, whose body is read but not used; any other status or an exception returns false.
     */
    private boolean registerUserClaims(){

        // Runs inside doInBackground, so the blocking network calls stay off the UI thread.
        try{
            // The URL is built from the string resource each time, not from the "url_consuman"
            // preference.
            URL url = new URL(getString(R.string.url_servicios) + "/api/claims/register-claimant");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-type", "application/json");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.connect();
            Gson gson = new Gson();
            // Gson writes the fields of usuario under their Java names, including the permission
            // flags and password set on Next.
            String jsonUsuario = gson.toJson(usuario);
            DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            wr.write(jsonUsuario.getBytes());
            wr.close ();
            // Reading the response code completes the request; a network failure there is caught
            // below and gives false.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;

    }

    //Async Task (background)
    private void login(final String user, final String pass){

        // The result Intent carries the token, user id, expiry and registration outcome from the
        // background thread to onPostExecute; null means login failed.
        AsyncTask<Void, Void, Intent> authenticationWebServiceTask = new AsyncTask<Void,Void,Intent>(){

            private ProgressDialog pDialog;

            @Override
            protected Intent doInBackground(Void... voids) {
                try {
                    final DBAdapter mDbHelper = new DBAdapter(getApplicationContext());
                    mDbHelper.open();
                    // Tables are cleared before any server call, so they stay empty even when
                    // login fails.
                    mDbHelper.cleanTables();
                    mDbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final String url = getString(R.string.url_servicios);
                // first_run is set to false before the login result is known.
                sharedPreferences.edit().putBoolean("first_run", false).apply();
                SyncLogin login = new SyncLogin(url, getApplicationContext());
                JSONObject resul = login.ValidateToken(user, pass);
                if(resul != null) {
                    try {
                        // The check is a substring search on the whole JSON text; if UserID,
                        // access_token or expires_in is then missing, getString or getInt throws
                        // JSONException and the task returns null.
                        if (resul.toString().contains("access_token")){
                            final Intent res = new Intent();
                            res.putExtra("AUTHORIZED", "DEVICE_AUTHORIZED");
                            res.putExtra(AccountManager.KEY_ACCOUNT_NAME, user);
                            res.putExtra("accountType", "consumanrequest.com");
                            res.putExtra(AccountManager.KEY_PASSWORD, pass);
                            // UserID arrives as a string and is parsed, for example "15" becomes
                            // 15, which finishLogin treats as success because it is above 0.
                            res.putExtra(AccountManager.KEY_USERDATA, Integer.parseInt(resul.getString("UserID")));
                            res.putExtra("token", resul.getString("access_token"));
                            res.putExtra(AccountManager.KEY_AUTHTOKEN, resul.getString("access_token"));
                            res.putExtra("expires_in", resul.getInt("expires_in"));
                            res.putExtra("DELETED", "FALSE");
                            // Registration runs on the same background thread only after a token
                            // was received, and its outcome rides along as a boolean.
                            res.putExtra("Registered", registerUserClaims());
                            return res;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when there was no response, no token, or a JSON error; onPostExecute
                // shows the login error for null.
                return null;

            }

            @Override
            protected void onPreExecute() {
                pDialog = new ProgressDialog(SetupRegisterDataActivity.this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setIndeterminate(true);
                pDialog.setMessage(getResources().getString(R.string.ingresando));
                // Cancelling the dialog also cancels the task with interruption, so onCancelled
                // runs instead of onPostExecute.
                pDialog.setCancelable(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pDialog.cancel();
                        cancel(true);
                    }
                });
                pDialog.show();
            }

            @Override
            protected void onCancelled(){
                // Runs on the UI thread after a cancel; it dismisses the dialog and shows the
                // cancelled message.
                pDialog.dismiss();
                Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.login_cancelado),Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(Intent intent) {

                if (intent != null) {
                    if(intent.getStringExtra("AUTHORIZED") == "DEVICE_UNAUTHORIZED"){
                        Toast.makeText(SetupRegisterDataActivity.this, getResources().getString(R.string.unauthorized_device), Toast.LENGTH_SHORT).show();
                    }
                    else if(intent.getStringExtra("DELETED") == "TRUE"){
                        Toast.makeText(SetupRegisterDataActivity.this, getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // The account is created only when registration also returned true; a
                        // token without a successful registration shows the login error.
                        if(intent.getBooleanExtra("Registered", false)) {
                            finishLogin(intent);
                        }else{
                            Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.login_incorrecto),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.login_incorrecto),Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed last, after finishLogin may already have finished the
                // activity.
                pDialog.dismiss();
            }
        };

        authenticationWebServiceTask.execute();

    }



}
