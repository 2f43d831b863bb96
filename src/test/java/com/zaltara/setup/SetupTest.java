/*
 * Drives the setup screens against a local stub server to check which screen each step opens and
 * what it stores. Tests change the stub's data to make it refuse calls, and read its request log
 * to check what the app sent. TestSupport's login() leaves an account of this type in place, and
 * sync(step) completes a pending sync step. The welcome routing, the authenticator's tokens and
 * the first sync all start from that logged-in state. The data the setup flow keeps for the user
 * is checked through AccountManager.
 */
package com.zaltara.setup;

import static com.zaltara.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zaltara.TestSupport;
import com.zaltara.consumanrequest.DashboardActivity;
import com.zaltara.consumanrequest.R;
import com.zaltara.consumanrequest.SyncProgressActivity;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.synchronizationrequest.AccountService;
import com.zaltara.synchronizationrequest.SyncLogin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Welcome, log in, claimant registration, the authenticator and the first sync, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * JUnit rule holding the stub server, which the tests read and change. Each test gets a fresh
     * one.
     */
    @Rule
    public final TestSupport.Server stub = new TestSupport.Server();
    /**
     * Account store shared with the app under Robolectric, used to read the data that setup
     * writes.
     */
    private final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());



    /**
     * Welcome enables its next button only once its server call ends, whether it succeeds or
     * fails. This waits for that before clicking, then returns the screen that was started.
     */
    private Intent welcomeNext() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = welcome.findViewById(R.id.next_button);
        waitFor(next::isEnabled);
        next.performClick();
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void welcomeReadsTheLoginModeAndOpensTheMatchingSetupScreen() throws Exception {
        // With the stub's default data, welcome opens the login screen. Turning setting 76 off
        // sends it to the claimant registration form instead.
        assertEquals(SetupRegisterActivity.class.getName(), welcomeNext().getComponent().getClassName());
        setSetting(stub.server, 76, false);
        assertEquals(SetupRegisterDataActivity.class.getName(), welcomeNext().getComponent().getClassName());

        setSetting(stub.server, 76, true);
        login();
        sync(USER);
        // Drops the intents queued by login and sync, so the next one read is the one the new
        // welcome screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With an account and a synced user, welcome goes to the dashboard during setup, without
        // any click.
        assertEquals(DashboardActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeWithoutTheLoginModeFromTheServerShowsTheErrorAndStillEnablesNext() throws Exception {
        // Welcome must still enable next, and must show the error_sincroniz toast.
        stub.server.data().add("configuracionSistema", new com.google.gson.JsonArray()); // no setting 76: the server answers 500
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = welcome.findViewById(R.id.next_button);
        waitFor(next::isEnabled);
        assertTrue(next.isEnabled());
        assertEquals(welcome.getString(R.string.error_sincroniz), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginCreatesTheAccountAndOpensTheFirstSyncAndAWrongPasswordIsRefused() throws Exception {
        SetupRegisterActivity setup = Robolectric.buildActivity(SetupRegisterActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.reg_username)).setText("jperez");
        ((EditText) setup.findViewById(R.id.reg_password)).setText("mala");
        // The wrong password "mala" is refused: the toast says login_incorrecto and no account is
        // created.
        setup.findViewById(R.id.next_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(setup.getString(R.string.login_incorrecto), ShadowToast.getTextOfLatestToast());
        assertNull(account());
        // The settings menu entry is reachable from the login screen and opens AjustesActivity.
        shadowOf(setup).clickMenuItem(R.id.login_ajustes);
        assertEquals(com.zaltara.consumanrequest.AjustesActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // A correct login creates an account named after the user, holding withLogin "True", the
        // server's user id "1" and a token. It then starts the first sync screen.
        Account account = login();
        assertEquals("jperez", account.name);
        assertEquals("True", am.getUserData(account, "withLogin"));
        assertEquals("1", am.getUserData(account, "userId"));
        assertNotNull(am.getUserData(account, "token"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SyncProgressActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void syncLoginSendsThePasswordInItsBodyNotInThePath() {
        // Service base URL from resources, with the trailing slash that SyncLogin is given.
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_servicios) + "/";
        new SyncLogin(url, RuntimeEnvironment.getApplication()).login("jperez", "clave123", "false");
        // The last request logged by the stub must be the POST to /login/jperez with nothing after
        // the user name, so "clave123" is not in the path.
        String call = stub.server.requests().get(stub.server.requests().size() - 1);
        assertEquals("POST /login/jperez", call);
    }

    @Test
    public void claimantFormChecksItsFieldsThenRegistersAndCreatesTheAccount() throws Exception {
        SetupRegisterDataActivity form = Robolectric.buildActivity(SetupRegisterDataActivity.class).setup().get();
        EditText doc = form.findViewById(R.id.documento);
        // Fields are checked in order, with errors shown on the document field. An empty document
        // gives "Campo obligatorio", and a document with no type selected gives "Seleccione tipo
        // documento".
        form.findViewById(R.id.next_button).performClick();
        assertEquals("Campo obligatorio", doc.getError().toString());
        doc.setText("30111222");
        form.findViewById(R.id.next_button).performClick();
        assertEquals("Seleccione tipo documento", doc.getError().toString());
        ((Spinner) form.findViewById(R.id.tipo_doc)).setSelection(1);
        ((EditText) form.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.apellido)).setText("Lopez");
        ((EditText) form.findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.telefono)).setText("555");
        // With every field filled, the form registers with the server. The account appears later,
        // so the test waits for it.
        form.findViewById(R.id.next_button).performClick();
        waitFor(() -> account() != null);

        Account account = account();
        // The account name joins first and last names, withLogin is "False", and spinner position
        // 1 is stored as document type "DNI".
        assertEquals("Ana Lopez", account.name);
        assertEquals("False", am.getUserData(account, "withLogin"));
        assertEquals("DNI", am.getUserData(account, "documentType"));
        assertEquals("30111222", am.getUserData(account, "document"));
        assertEquals("Ana", am.getUserData(account, "names"));
        // The stub stored the claimant together with the document number that was sent.
        assertTrue(stub.server.data().getAsJsonArray("claimants").get(0).toString().contains("30111222"));
        assertEquals(SyncProgressActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void claimantFormRefusesADocumentThatIsNotANumberAndAnAnswerOtherThan200CreatesNoAccount() throws Exception {
        SetupRegisterDataActivity form = Robolectric.buildActivity(SetupRegisterDataActivity.class).setup().get();
        EditText doc = form.findViewById(R.id.documento);
        // A document containing letters is refused for the type at spinner position 2.
        doc.setText("AB123456");
        ((Spinner) form.findViewById(R.id.tipo_doc)).setSelection(2);
        ((EditText) form.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.apellido)).setText("Lopez");
        ((EditText) form.findViewById(R.id.email)).setText("ana@example.com");
        form.findViewById(R.id.next_button).performClick();
        assertEquals("Número de documento inválido", doc.getError().toString());

        stub.server.data().remove("claimants"); // the server answers the registration with 500
        doc.setText("30111222");
        // With a numeric document the form calls the server. The failed registration shows
        // login_incorrecto and creates no account.
        form.findViewById(R.id.next_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.login_incorrecto), ShadowToast.getTextOfLatestToast());
        assertNull(account());
    }

    /**
     * Calls a claims sync endpoint on the stub, passing the token in the Authorization header.
     * Returns true only for HTTP 200 with a body containing "success".
     */
    private boolean acceptedByServer(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + stub.server.port() + "/api/equipment/get-sync/claims").openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode() == 200 && new String(c.getInputStream().readAllBytes()).contains("\"success\"");
    }

    @Test
    public void authenticatorAddsThroughTheSetupScreenAndGivesATokenForAnAccountWithPassword() throws Exception {
        // The authenticator is built directly on the service, so its methods can be called without
        // going through AccountManager.
        AccountService service = Robolectric.setupService(AccountService.class);
        AccountService.Authenticator authenticator = service.new Authenticator(service);
        // With no account yet, adding returns an intent to the login screen flagged as adding a
        // new account.
        Bundle add = authenticator.addAccount(null, TYPE, null, null, null);
        Intent intent = add.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SetupRegisterActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SetupRegisterActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));

        Account account = login();
        // The first token is accepted by the stub. After it is invalidated, a second request must
        // still give an accepted token.
        String cached = authenticator.getAuthToken(null, account, "key", null).getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(acceptedByServer(cached));
        am.invalidateAuthToken(TYPE, cached);
        assertTrue(acceptedByServer(authenticator.getAuthToken(null, account, "key", null).getString(AccountManager.KEY_AUTHTOKEN)));
        // With the password cleared, the authenticator returns an intent to the login screen with
        // the account name filled in, instead of a token.
        am.setPassword(account, null);
        Intent again = authenticator.getAuthToken(null, account, "key", null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals("jperez", again.getStringExtra(SetupRegisterActivity.ARG_ACCOUNT_NAME));
    }

    @Test
    public void firstSyncRunsTheFourStepsInOrderThenContinueOpensTheDashboard() throws Exception {
        Account account = login();
        SyncProgressActivity progress = Robolectric.buildActivity(SyncProgressActivity.class,
                new Intent().putExtra("idUsuario", 1)).setup().get();
        // Sync steps in the order the screen must request them, paired with the icon each one
        // sets.
        String[] steps = {USER, EQUIPMENTS, WORKREQUEST, ATTACH};
        int[] icons = {R.id.sync_state_configuration, R.id.sync_state_entities, R.id.sync_state_work_request, R.id.sync_state_attachments};
        for (int i = 0; i < 4; i++) {
            // Before each step is answered, exactly one request for it has reached the stub, none
            // has been made for the following step, and continue stays disabled. Answering the
            // step turns its icon to the success drawable.
            assertEquals(steps[i], 1, syncRequests(account, steps[i]));
            if (i < 3) assertEquals(0, syncRequests(account, steps[i + 1]));
            assertFalse(progress.findViewById(R.id.btn_continue).isEnabled());
            sync(steps[i]);
            ImageView icon = progress.findViewById(icons[i]);
            assertEquals(R.drawable.ic_action_syncing_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // After the four steps the local user row holds the synced name. Only now is continue
        // enabled, and it leads to the dashboard.
        assertEquals("Juan", new UserDBAdapter(progress).getUsuario().getNombres_personal());
        assertTrue(progress.findViewById(R.id.btn_continue).isEnabled());
        progress.findViewById(R.id.btn_continue).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstSyncLeftByBackStartsNoFurtherStep() throws Exception {
        Account account = login();
        org.robolectric.android.controller.ActivityController<SyncProgressActivity> progress = Robolectric.buildActivity(
                SyncProgressActivity.class, new Intent().putExtra("idUsuario", 1).putExtra("forceSync", true)).setup();
        // With forceSync passed, back finishes the screen, and the screen is destroyed before the
        // user step is answered.
        progress.get().onBackPressed();
        assertTrue(progress.get().isFinishing());
        progress.pause().stop().destroy();
        // Answering the user step after the screen is gone must not start the equipments step.
        sync(USER);
        assertEquals(0, syncRequests(account, EQUIPMENTS));
    }

    @Test
    public void backDuringTheFirstSyncOffersToQuitWhichRemovesTheAccountAndEmptiesTheTables() throws Exception {
        login();
        // The user step is synced first, so quitting has a stored user to remove.
        sync(USER);
        SyncProgressActivity progress = Robolectric.buildActivity(SyncProgressActivity.class,
                new Intent().putExtra("idUsuario", 1)).setup().get();
        // Back shows a dialog whose positive button quits. Idling the main looper lets the posted
        // removal finish before the checks.
        progress.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Quitting removes the account and the stored user, and returns to the login screen.
        assertNull(account());
        assertNull(new UserDBAdapter(progress).getUsuario());
        assertEquals(SetupRegisterActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }
}
