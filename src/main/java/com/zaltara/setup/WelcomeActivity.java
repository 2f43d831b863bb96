/*
 * Entry screen of setup that chooses between the login flow and the claimant registration flow. On
 * creation it starts a background request for the login configuration and keeps Next disabled
 * until that request finishes without an exception. The "enabled" flag from the response is stored
 * in login, which the Next handler reads to open SetupRegisterActivity or
 * SetupRegisterDataActivity. When a local user exists it also opens DashboardActivity; otherwise
 * it removes every account of type "consumanrequest.com".
 */
package com.zaltara.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltara.consumanrequest.DashboardActivity;
import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.ConfiguracionSistema;
import com.zaltara.entities.Usuario;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Written on the background thread in doInBackground and read by the Next handler; it stays
     * false unless the server reports the login configuration as enabled.
     */
    private boolean login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced here and forced again in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_welcome);
	    TextView title = findViewById(R.id.title_text);
        Button buttonNext = findViewById(R.id.next_button);

        Button buttonPrev = findViewById(R.id.prev_button);
        UserDBAdapter userAdapter = new UserDBAdapter(this);
        Usuario user = null;
        try {
            // If this throws, user stays null and the code below treats it as having no user.
            user = userAdapter.getUsuario();
        } catch (Exception e) {
            e.printStackTrace();
        }
        buttonNext.setEnabled(false);
        // Next stays disabled until this task ends without an exception, so the choice of screen
        // below sees the server's flag, or false after an answer other than 200.
        syncSystemConfiguration();
        buttonPrev.setVisibility(View.INVISIBLE);

        // The dashboard is started, but this activity is not finished, so it stays on the back
        // stack.
        if (user != null) {
            Intent intent = new Intent().setClass(this, DashboardActivity.class);
            startActivity(intent);
        }
        else{
            try{
                AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccountsByType("consumanrequest.com");
                // Each account of the type is removed without a callback, so the removals finish
                // asynchronously.
                for(Account acc : accounts){
                    AccountManager.get(this).removeAccount(acc, null, null);
                }
            }
            catch(SecurityException e){
                // Only a SecurityException is caught here; the screen still continues to set up.
                Log.e("GetUser: ", String.valueOf(e.getMessage()));
            }
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true opens the login screen; false, whether from the server or from an answer
                // other than 200, opens the registration data screen.
                if(login){
                    Intent intent = new Intent().setClass(WelcomeActivity.this, SetupRegisterActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent().setClass(WelcomeActivity.this, SetupRegisterDataActivity.class);
                    startActivity(intent);
                }
            }
        });

	    title.setText(R.string.welcome);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void syncSystemConfiguration(){

        AsyncTask<Void,Void,Intent> configurationTask = new AsyncTask<Void,Void,Intent>(){

            private ProgressDialog pDialog;

            @Override
            protected Intent doInBackground(Void... voids) {
                try {
                    // A default GET request; a 200 body must hold a "data" object with
                    // idParametroSistema, enabled and valor.
                    String method = "/api/claims/get-login-config";
                    URL url = new URL(getString(R.string.url_servicios) + method);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        br.close();

                        // Bad JSON or a missing key throws here and ends in the catch, so Next
                        // stays disabled.
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        JSONObject json = jsonObject.getJSONObject("data");
                        ConfiguracionSistema config = new ConfiguracionSistema(
                                json.getInt("idParametroSistema"),
                                json.getBoolean("enabled"),
                                json.getString("valor")
                        );

                        // Of the parsed configuration, only the enabled flag is kept.
                        login = config.getEnabled();

                    }
                    else {
                        // A non-200 response returns an Intent, so Next is still enabled and login
                        // keeps its default of false; the error is shown on the UI thread.
                        publishProgress();
                    }

                } catch (Exception e) {
                    // Any exception, including a network failure, returns null, which
                    // onPostExecute reports as a sync error.
                    return null;
                }

                // The empty Intent only marks that no exception occurred.
                return new Intent();
            }

            @Override
            protected void onPreExecute() {
                pDialog = new ProgressDialog(WelcomeActivity.this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setIndeterminate(true);
                pDialog.setMessage(getResources().getString(R.string.ingresando));
                pDialog.setCancelable(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only closes the dialog; the task keeps running, and
                        // onPostExecute still enables Next when it finishes.
                        pDialog.cancel();
                    }
                });
                pDialog.show();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // Runs on the UI thread, where the Toast can be shown after publishProgress is
                // called from the background.
                Toast.makeText(getApplicationContext(), R.string.error_sincroniz, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onCancelled(){
                pDialog.dismiss();
                Toast.makeText(getBaseContext(),getBaseContext().getResources().getString(R.string.login_cancelado),Toast.LENGTH_SHORT).show();
            }


            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                // Next is enabled only for a non-null result, so a failed request leaves the user
                // on this screen.
                if (intent != null) {
                    Button buttonNext = findViewById(R.id.next_button);
                    buttonNext.setEnabled(true);
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.error_sincroniz, Toast.LENGTH_LONG).show();
                }
                pDialog.dismiss();
            }
        };

        configurationTask.execute();
    }

}
