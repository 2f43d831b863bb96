/*
 * Login screen that registers the app's account with Android's AccountManager. If an account of
 * type "consumanrequest.com" already exists, onCreate goes straight to SyncProgressActivity.
 * Otherwise it clears the local tables and shows the username/password form. Next saves the
 * username as the "legajo" preference and calls login, whose AsyncTask clears the database and
 * validates the credentials through SyncLogin against the "url_consuman" preference that onCreate
 * writes. A result Intent built from the JSON reply goes to finishLogin, which creates or updates
 * the account, stores the token, reports to the authenticator and, unless opened from the account
 * settings, starts synchronization.
 */
package com.zaltara.setup;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltara.consumanrequest.AjustesActivity;
import com.zaltara.consumanrequest.R;
import com.zaltara.consumanrequest.SyncProgressActivity;
import com.zaltara.data_access.DBAdapter;
import com.zaltara.synchronizationrequest.SyncLogin;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AccountAuthenticatorActivity so the bundle given to setAccountAuthenticatorResult in
 * finishLogin is handed back to whichever AccountManager request launched this screen.
 */
public class SetupRegisterActivity extends AccountAuthenticatorActivity {

    public EditText password;
    public EditText username;
    /**
     * Static and overwritten on every onCreate from the application context; compared below to
     * decide whether the password field is shown at all.
     */
    public static String PACKAGE_NAME;
    /**
     * True only when the launching intent carries SplashLoaded=false; with the extra absent the
     * default true makes this false, so finishLogin then starts the sync screen.
     */
    private boolean fromAccountManager = false;
    /**
     * Read in finishLogin with a default of true, so a launch without this extra is treated as
     * adding a new account.
     */
    public static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static String ARG_AUTH_TYPE = "AUTH_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
        dbAdapter.open();
        dbAdapter.close();

        PACKAGE_NAME = getApplicationContext().getPackageName();

        try {
            AccountManager accountManager = AccountManager.get(SetupRegisterActivity.this);
            Account[] accounts = accountManager.getAccountsByType("consumanrequest.com");
            // An existing account skips the form. finish() does not return from onCreate, so the
            // layout and listeners below are still set up on the finishing activity.
            if ( accounts.length > 0 ) {
                Intent intent = new Intent(SetupRegisterActivity.this, SyncProgressActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("idUsuario", 1);
                startActivity(intent);
                finish();
            } else {
                // With no account registered, the tables are emptied so the form starts from a
                // blank local database.
                dbAdapter.cleanTables();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The default of true here means an intent with no SplashLoaded extra leaves
        // fromAccountManager false.
        fromAccountManager = !getIntent().getBooleanExtra("SplashLoaded",true);

        final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_setup_register);


        TextView title = findViewById(R.id.title_text);
        username = findViewById(R.id.reg_username);
        password = findViewById(R.id.reg_password);
        final Button next = findViewById(R.id.next_button);
        Button prevButton = findViewById(R.id.prev_button);

        // For these two package names only the username is asked for. Done on the keyboard
        // triggers Next directly, and login receives whatever the hidden password field holds,
        // normally an empty string.
        if ( PACKAGE_NAME.toLowerCase().equals("com.zaltara.naranja_claims")  || PACKAGE_NAME.toLowerCase().equals("com.zaltara.naranjaprueba_claims")) {
            password.setVisibility(View.GONE);
            username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        next.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }else {
            // In every other package Done on the username moves focus to the password, and Done on
            // the password triggers Next.
            username.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        username.clearFocus();
                        password.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            password.setVisibility(View.VISIBLE);
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        next.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });

        }
        //prsonalizo las preferencias a Consuman
        preferencias.edit().putString("url_consuman", getString(R.string.url_servicios)).apply();

        // Pre-fills the last username entered. An empty string is the "nothing saved" case and
        // leaves the field as laid out.
        String legajo = preferencias.getString("legajo", "");
        if ( !legajo.equals("") ) {
            username.setText(legajo);
        }
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved before login runs, so even a failed attempt pre-fills the field next time.
                preferencias.edit().putString("legajo", username.getText().toString()).apply();
                login(username.getText().toString(), password.getText().toString());
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the welcome screen without finishing this one, so it stays on the back
                // stack.
                Intent intent = new Intent().setClass(SetupRegisterActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
        title.setText("Registro");
    }

    /**
     * Re-applies the portrait lock whenever a configuration change is delivered to this activity.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Runs the network login off the UI thread. hideKeyboard is called right after execute()
     * returns, while the request is still in flight.
     */
    private void login(String username, String password) {
        Context ctx = SetupRegisterActivity.this;
        new AsyncTask<Void, Void, Intent>()  {
            private ProgressDialog pDialog;

            @Override
            protected Intent doInBackground(Void... voids) {
                //Limpia la base antes de logearse
                try {
                    // The local database is wiped before every attempt. A failure here is printed
                    // and the login still proceeds.
                    DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
                    dbAdapter.open();
                    dbAdapter.cleanTables();
                    dbAdapter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Context ctx = getApplicationContext();
                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(ctx);
                // Normally the value onCreate stored from R.string.url_servicios. The literal
                // default applies only if that key is missing.
                String URL = preferencias.getString("url_consuman", "http://consuman.example");
                // Marked as no longer the first run before the request, whatever its outcome.
                preferencias.edit().putBoolean("first_run", false).apply();

                SyncLogin syncLogin = new SyncLogin(URL, ctx);
                // A null reply, or one without "access_token", makes doInBackground return null,
                // which onPostExecute reports as an incorrect login.
                JSONObject respuesta = syncLogin.ValidateToken(username, password);

                if ( respuesta != null ) {
                    try {
                        // Checks the serialized JSON text, so the key is found as a substring
                        // anywhere in the reply, not only at the top level.
                        if ( respuesta.toString().contains("access_token") ) {
                            Intent res = new Intent();
                            res.putExtra("AUTHORIZED", "DEVICE_AUTHORIZED");
                            res.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
                            res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "consumanrequest.com");
                            res.putExtra(AccountManager.KEY_PASSWORD, password);
                            // A missing UserID, access_token or expires_in throws JSONException.
                            // It is caught below and the method returns null.
                            res.putExtra("userdata", Integer.parseInt(respuesta.getString("UserID")));
                            res.putExtra("token", respuesta.getString("access_token"));
                            res.putExtra(AccountManager.KEY_AUTHTOKEN, respuesta.getString("access_token"));
                            // Kept as an int number of seconds; finishLogin adds it to the current
                            // time to get the stored expiry.
                            res.putExtra("expires_in", respuesta.getInt("expires_in"));
                            res.putExtra("DELETED", "FALSE");
                            return res;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The dialog uses the activity context. Cancelling it calls cancel(true) on the
                // task, so onCancelled runs instead of onPostExecute.
                pDialog = new ProgressDialog(ctx);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setIndeterminate(true);
                pDialog.setMessage("Cargando...");
                pDialog.setCancelable(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pDialog.cancel();
                        cancel(true);
                    }
                });
                pDialog.show();

            }

            @Override
            protected void onCancelled() {
                // Reached only through the dialog's cancel path; shows the login_cancelado
                // message.
                pDialog.dismiss();
                Toast toast = Toast.makeText(SetupRegisterActivity.this.getBaseContext(), SetupRegisterActivity.this.getBaseContext().getResources().getString(R.string.login_cancelado), Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // Null means no token or a parse failure; a non-null Intent carries the extras set
                // in doInBackground.
                if (intent != null) {

                    if ( intent.getStringExtra("AUTHORIZED") == "DEVICE_UNAUTHORIZED" ) {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.unauthorized_device), Toast.LENGTH_SHORT).show();
                    } else if ( intent.getStringExtra("DELETED") == "TRUE" ) {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
                    } else {
                        finishLogin(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(SetupRegisterActivity.this.getBaseContext(), SetupRegisterActivity.this.getBaseContext().getResources().getString(R.string.login_incorrecto), Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Dismissed after the result is handled, even though finishLogin may already have
                // finished the activity.
                pDialog.dismiss();
            }
        }.execute();

        hideKeyboard();
    }

    /**
     * Turns the result Intent into a stored account. The id must be positive; a missing id
     * defaults to 0 and gives the incorrect-login toast, as would a reply with UserID "0".
     */
    private void finishLogin(Intent intent) {
        final Context ctx = getBaseContext();
        AccountManager accountManager = AccountManager.get(ctx);
        String authAccount = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        int userdata = intent.getIntExtra("userdata", 0);
        Account account = new Account(authAccount, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        if ( userdata > 0 ) {
            // Launches without this extra count as new accounts and take the full registration
            // branch.
            boolean isAddingNewAccount = getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, true);

            if (isAddingNewAccount) {
                String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                String token = intent.getStringExtra("token");
                int expires_in = intent.getIntExtra("expires_in", 0);
                // Expiry is now plus expires_in seconds. For example, at 10:00:00 with expires_in
                // 3600, cal becomes 11:00:00 and is stored as "yyyy-MM-dd 11:00:00" of that day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                cal.setTime(Calendar.getInstance().getTime());
                cal.add(Calendar.SECOND, expires_in);

                // The account is created with its password, then the token is stored under auth
                // type "key" and the id, token, name, password, login flag and expiry as user data
                // strings.
                accountManager.addAccountExplicitly(account, password, null);
                accountManager.setAuthToken(account, "key", authtoken);
                accountManager.setUserData(account, "userId" , String.valueOf(userdata));
                accountManager.setUserData(account, "token" , token);
                accountManager.setUserData(account, "userName" , authAccount);
                accountManager.setUserData(account, "password" , password);
                accountManager.setUserData(account, "withLogin" , "True");
                accountManager.setUserData(account, "expires_in" , dateFormat.format(cal.getTime()));


            } else {
                // For an existing account only the password is updated; token and user data are
                // left as they were.
                accountManager.setPassword(account, password);
            }

            // Passes the result extras back to the AccountManager caller when this screen was
            // launched through the authenticator.
            setAccountAuthenticatorResult(intent.getExtras());
            // Only a normal launch continues to the sync screen. When opened from the account
            // settings, the activity just returns its result.
            if ( !fromAccountManager ) {
                Intent sync = new Intent(SetupRegisterActivity.this, SyncProgressActivity.class);
                sync.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sync.putExtra("idUsuario", 1);
                startActivity(sync);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.login_incorrecto), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens settings with idUsuario 0 in a new task. CLEAR_TASK removes the existing task,
            // including this screen.
            case R.id.login_ajustes:
                Intent intent = new Intent(SetupRegisterActivity.this, AjustesActivity.class);
                intent.putExtra("idUsuario", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly, without calling the superclass handler.
        finish();
    }
}
