package com.zaltara;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.DBAdapter;
import com.zaltara.setup.SetupRegisterActivity;
import com.zaltara.synchronizationrequest.AttachAdapterSync;
import com.zaltara.synchronizationrequest.EquipmentAdapterSync;
import com.zaltara.synchronizationrequest.UserAdapterSync;
import com.zaltara.synchronizationrequest.WorkRequestAdapterSync;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

/** Shared test plumbing: a fresh database per test, the stub server, and the host's part of a sync. */
public final class TestSupport {

    public static final String TYPE = "consumanrequest.com";

    private TestSupport() {
    }

    /** Closes and forgets the process-wide database helper, so the next test opens its own database. */
    public static void resetDatabase() throws Exception {
        Field f = DBAdapter.DatabaseHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        DBAdapter.DatabaseHelper helper = (DBAdapter.DatabaseHelper) f.get(null);
        if (helper != null) helper.close();
        f.set(null, null);
    }

    /** The stub server on the port that url_servicios names. */
    public static SyncServer startServer() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_servicios);
        return SyncServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
    }

    /** Starts the stub server before each test; stops it and forgets the database after. */
    public static class Server extends org.junit.rules.ExternalResource {
        public SyncServer server;

        @Override
        protected void before() throws Throwable {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
            try {
                resetDatabase();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets a system setting (76, 77, ...) in the server's data. */
    public static void setSetting(SyncServer server, int id, boolean enabled) {
        for (JsonElement e : server.data().getAsJsonArray("configuracionSistema"))
            if (e.getAsJsonObject().get("idParametroSistema").getAsInt() == id)
                e.getAsJsonObject().addProperty("enabled", enabled);
    }

    /** The server's copy of a work request, or null. */
    public static com.google.gson.JsonObject serverRequest(SyncServer server, int id) {
        for (JsonElement e : server.data().getAsJsonArray("workRequests"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Account account() {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Logs in on the setup screen as the seeded staff user and waits for the account. */
    public static Account login() throws InterruptedException {
        SetupRegisterActivity setup = Robolectric.buildActivity(SetupRegisterActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.reg_username)).setText("jperez");
        ((EditText) setup.findViewById(R.id.reg_password)).setText("clave123");
        setup.findViewById(R.id.next_button).performClick();
        waitFor(() -> account() != null);
        return account();
    }

    /** Fills the claimant form and waits for the account (the server's setting 76 off makes this the setup screen). */
    public static Account registerClaimant() throws InterruptedException {
        com.zaltara.setup.SetupRegisterDataActivity form = Robolectric.buildActivity(com.zaltara.setup.SetupRegisterDataActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.documento)).setText("30111222");
        ((android.widget.Spinner) form.findViewById(R.id.tipo_doc)).setSelection(1);
        ((EditText) form.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.apellido)).setText("Lopez");
        ((EditText) form.findViewById(R.id.email)).setText("ana@example.com");
        form.findViewById(R.id.next_button).performClick();
        waitFor(() -> account() != null);
        return account();
    }

    /** How many syncs the app requested for that authority (the host records them). */
    public static int syncRequests(Account account, String authority) {
        org.robolectric.shadows.ShadowContentResolver.Status status = org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority);
        return status == null ? 0 : status.syncRequests;
    }

    /** The sync framework's part: runs the adapter of that authority for the account. */
    public static SyncResult sync(String authority) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        android.content.AbstractThreadedSyncAdapter adapter =
                authority.contains(".user.") ? new UserAdapterSync(ctx, true)
                : authority.contains(".equipments.") ? new EquipmentAdapterSync(ctx, true)
                : authority.contains(".workrequest.") ? new WorkRequestAdapterSync(ctx, true)
                : new AttachAdapterSync(ctx, true);
        SyncResult result = new SyncResult();
        adapter.onPerformSync(account(), new Bundle(), authority, null, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    public static final String USER = "com.zaltara.synchronizationrequest.user.provider";
    public static final String EQUIPMENTS = "com.zaltara.synchronizationrequest.equipments.provider";
    public static final String WORKREQUEST = "com.zaltara.synchronizationrequest.workrequest.provider";
    public static final String ATTACH = "com.zaltara.synchronizationrequest.attach.provider";

    /** Logs in and runs the four syncs, as the first sync does. */
    public static Account loginAndSyncAll() throws InterruptedException {
        Account account = login();
        for (String authority : new String[]{USER, EQUIPMENTS, WORKREQUEST, ATTACH}) sync(authority);
        return account;
    }
}
