/*
 * Runs the user, equipment, work-request and attachment syncs through the TestSupport helpers
 * under Robolectric and checks two things after each one: what lands in the local database
 * adapters, and what the server's JSON data holds. Each test starts from login() or
 * registerClaimant(), often edits stub.server.data() in place to shape the next answer, then calls
 * sync(authority) and reads hasError(), the adapters, the account's user data and the shadowed
 * NotificationManager. The tests call the syncs in the order user, equipment, work requests,
 * attachments. newRequest reads the stored user and equipment 2, so the first two syncs must have
 * run before it.
 */
package com.zaltara.synchronizationrequest;

import static com.zaltara.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.zaltara.TestSupport;
import com.zaltara.data_access.*;
import com.zaltara.entities.*;
import com.zaltara.utils.AccountHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.UUID;

/** The four sync adapters against the stub server, the host playing the sync framework. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The rule gives each test a running server whose data() is edited in place below, and the
     * next sync sees those edits, as the failing user sync after changing the user id shows.
     */
    @Rule
    public final TestSupport.Server stub = new TestSupport.Server();
    /**
     * Every adapter below opens its database through this context, and the account manager holds
     * the account that login() returns.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(ctx);



    /**
     * Shadow of the system notification service, used to read by id the notifications a sync
     * posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * One user sync after login must fill the user row with its two permissions, settings 76 and
     * 78, and the label configuration.
     */
    @Test
    public void userSyncStoresUserPermissionsSettingsAndLabels() throws Exception {
        login();
        assertFalse(sync(USER).hasError());
        Usuario user = new UserDBAdapter(ctx).getUsuario();
        assertEquals("jperez", user.getUser_name());
        assertEquals("Juan", user.getNombres_personal());
        assertEquals(2, user.getPermisos().size());
        // Setting 76 is read as a flag and 78 as a text value, so both kinds of setting are
        // checked.
        assertTrue(new ConfiguracionSistemaDBAdapater(ctx).getSystemConfigurationById(76).getEnabled());
        assertEquals("3", new ConfiguracionSistemaDBAdapater(ctx).getSystemConfigurationById(78).getValor());
        assertEquals("Equipo", new ConfiguracionEtiquetaDBAdapater(ctx).getLabelConfiguration().getEquipoLabel());
    }

    @Test
    public void userSyncTakesASettingWithNoValueAndFailsForAUserTheServerNoLongerHas() throws Exception {
        login();
        // Nulling the first setting's valor checks that a setting with no value is stored instead
        // of failing the sync.
        stub.server.data().getAsJsonArray("configuracionSistema").get(0).getAsJsonObject().add("valor", JsonNull.INSTANCE);
        assertFalse(sync(USER).hasError());
        assertEquals("jperez", new UserDBAdapter(ctx).getUsuario().getUser_name());
        // With the first server user's id changed to 99, the id the account logged in with no
        // longer exists there, so the second user sync must report an error.
        stub.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("id", 99);
        assertTrue(sync(USER).hasError());
    }

    /**
     * Calls synchronize directly on two entries. The test then commits and ends one transaction
     * and expects none left open, so synchronize must leave exactly one open, neither nested nor
     * already closed.
     */
    @Test
    public void systemConfigurationSyncOpensOneTransactionForAllItsEntries() throws Exception {
        ConfiguracionSistemaDBAdapater settings = new ConfiguracionSistemaDBAdapater(ctx);
        assertTrue(new SyncSystemConfiguration("", ctx, "").synchronize(new JsonReader(new StringReader(
                "[{\"idParametroSistema\":59,\"enabled\":true},{\"idParametroSistema\":76,\"enabled\":true}]")), settings));
        // The caller, not synchronize, marks the transaction successful and ends it.
        settings.setTransactionSuccessful();
        settings.endTransaction();
        assertFalse(settings.inTransaction());
    }

    /**
     * With setting 76 false on the server and a claimant registered, the user row must carry the
     * claimant's names, document type and document number.
     */
    @Test
    public void userSyncOfAClaimantTakesTheNamesFromTheAccount() throws Exception {
        setSetting(stub.server, 76, false);
        registerClaimant();
        assertFalse(sync(USER).hasError());
        Usuario user = new UserDBAdapter(ctx).getUsuario();
        assertEquals("Ana", user.getNombres_personal());
        assertEquals("Lopez", user.getApellidos_personal());
        assertEquals("DNI", user.getTipoDocumento());
        assertEquals("30111222", user.getDocumento());
    }

    /**
     * Counts follow the seed data: four equipment, three parameters of type NU and three staff,
     * plus as many layouts as the server lists.
     */
    @Test
    public void equipmentSyncStoresEquipmentParametersLayoutsAndStaff() throws Exception {
        login();
        assertFalse(sync(EQUIPMENTS).hasError());
        assertEquals(4, new EquipmentDBAdapter(ctx).getAllEquipos("").size());
        assertEquals("BOM-001", new EquipmentDBAdapter(ctx).getEquipoById(1).getClave());
        assertEquals(3, new ParameterDBAdapter(ctx).getParametrosByTipo("NU").size());
        assertEquals(stub.server.data().getAsJsonArray("layouts").size(), new LayoutDBAdapter(ctx).getLayout().size());
        assertEquals(3, new PersonnelDBAdapter(ctx).getAllPersonal().size());
    }

    /**
     * The fourth equipment with a null idLayout and the first layout with a null parent must still
     * sync, and the layout count must still match the server's.
     */
    @Test
    public void equipmentSyncKeepsAnEquipmentWithNoLayoutAndARootLayoutWithNoParent() throws Exception {
        login();
        stub.server.data().getAsJsonArray("equipment").get(3).getAsJsonObject().add("idLayout", JsonNull.INSTANCE);
        stub.server.data().getAsJsonArray("layouts").get(0).getAsJsonObject().add("parent", JsonNull.INSTANCE);
        assertFalse(sync(EQUIPMENTS).hasError());
        assertEquals("BOM-001", new EquipmentDBAdapter(ctx).getEquipoById(1).getClave());
        assertEquals(stub.server.data().getAsJsonArray("layouts").size(), new LayoutDBAdapter(ctx).getLayout().size());
    }

    /**
     * Builds and inserts a request the way one created offline is stored. Its id is one below
     * getPrimerId(), which the next test expects to be negative. It gets a random GUID and state
     * SYNC_NUEVA_ANDROID, with staff 10, equipment 2 and urgency parameter 22.
     */
    private SolicitudReparacion newRequest(WorkRequestDBAdapter requests, Adjunto... attachments) throws Exception {
        SolicitudReparacion s = new SolicitudReparacion();
        for (Adjunto a : attachments) s.agregarAdjunto(a);
        s.setId(requests.getPrimerId() - 1);
        s.setGUID(UUID.randomUUID());
        s.setSyncState(SolicitudReparacion.SYNC_NUEVA_ANDROID);
        Calendar now = Calendar.getInstance();
        s.setFechaAlta(now); s.setFecha_generacion(now); s.setFecha_requerida(now);
        Personal p = new Personal(); p.setId(10); s.setSolicitante(p);
        s.setUsuario(new UserDBAdapter(ctx).getUsuario());
        s.setEquipment(new EquipmentDBAdapter(ctx).getEquipoById(2));
        Parametro urgency = new Parametro(); urgency.setId(22); s.setNivel_de_urgencia(urgency);
        s.setObservacion("ruido en el motor");
        requests.insert(s);
        return s;
    }

    /**
     * One work-request sync must upload three local changes together: a new request, the edited
     * request 1003 and the conformity of 1001. Afterwards the local rows must match the server's.
     */
    @Test
    public void workRequestSyncUploadsNewEditedDeletedAndRatedRequests() throws Exception {
        loginAndSyncAll();
        WorkRequestDBAdapter requests = new WorkRequestDBAdapter(ctx);
        int before = requests.selectAll(0, 0, 0, "", "").size();
        SolicitudReparacion created = newRequest(requests);
        assertTrue(created.getId() < 0);
        SolicitudReparacion edited = requests.getSolicitudReparacionById(1003);
        edited.setObservacion("cambiada en el equipo");
        edited.setSyncState(SolicitudReparacion.SYNC_MODIFICADA_ANDROID);
        requests.update(edited);
        // Rates request 1001 with 2.0, not according, with an observation; the server must then
        // hold according false and accordingRating 2.0.
        requests.updateConformidad(2f, false, "tardaron", 1001);

        assertFalse(sync(WORKREQUEST).hasError());
        // The negative-id row is gone after the sync. The same request, found by its observation,
        // comes back with an id above 1003, a number and at least one state.
        assertNull(requests.getSolicitudReparacionById(created.getId()));
        SolicitudReparacion back = null;
        for (SolicitudReparacion s : requests.selectAll(0, 0, 0, "", ""))
            if ("ruido en el motor".equals(s.getObservacion())) back = s;
        assertTrue(back.getId() > 1003);
        assertTrue(back.getNumero() > 0);
        assertFalse(new WorkRequestStateDBAdapter(ctx).getByWorkRequestId(back.getId()).isEmpty());
        // A count of before + 1 shows the upload and the download did not duplicate the new
        // request.
        assertEquals(before + 1, requests.selectAll(0, 0, 0, "", "").size());
        assertEquals("cambiada en el equipo", serverRequest(stub.server, 1003).get("observations").getAsString());
        assertFalse(serverRequest(stub.server, 1001).get("according").getAsBoolean());
        assertEquals(2.0, serverRequest(stub.server, 1001).get("accordingRating").getAsDouble(), 0.01);
        // Nothing may be left pending upload once the sync succeeded.
        assertTrue(requests.selectAllNoSync().isEmpty());

        // darBaja marks the request as deleted. The next sync drops it locally and the server's
        // copy gets a non-null deletedDate.
        requests.darBaja(back.getId());
        assertFalse(sync(WORKREQUEST).hasError());
        assertNull(requests.getSolicitudReparacionById(back.getId()));
        assertFalse(serverRequest(stub.server, back.getId()).get("deletedDate").isJsonNull());
    }

    @Test
    public void aClaimantUploadsUnderItsDocumentAndDownloadsOnlyItsOwnRequests() throws Exception {
        setSetting(stub.server, 76, false);
        registerClaimant();
        sync(USER); sync(EQUIPMENTS); sync(WORKREQUEST);
        WorkRequestDBAdapter requests = new WorkRequestDBAdapter(ctx);
        assertTrue(requests.selectAll(0, 0, 0, "", "").isEmpty());
        newRequest(requests);
        assertFalse(sync(WORKREQUEST).hasError());
        assertEquals(1, requests.selectAll(0, 0, 0, "", "").size());
        int mine = requests.selectAll(0, 0, 0, "", "").get(0).getId();
        assertEquals("DNI30111222", serverRequest(stub.server, mine).get("owner").getAsString());
    }

    @Test
    public void anEditRefusedForItsWorkOrderDropsTheLocalRowUntilTheNextDownload() throws Exception {
        loginAndSyncAll();
        WorkRequestDBAdapter requests = new WorkRequestDBAdapter(ctx);
        SolicitudReparacion withOrder = requests.getSolicitudReparacionById(1002);
        withOrder.setObservacion("no deberia subir");
        withOrder.setSyncState(SolicitudReparacion.SYNC_MODIFICADA_ANDROID);
        requests.update(withOrder);

        assertTrue(sync(WORKREQUEST).hasError());
        assertNull(requests.getSolicitudReparacionById(1002));
        assertEquals("Problemas al sincronizar", shadowOf(notifications().getNotification(1)).getContentTitle());
        assertNotEquals("no deberia subir", serverRequest(stub.server, 1002).get("observations").getAsString());
        // The next sync downloads 1002 again, and its sync state of 0 shows nothing is left
        // pending for it.
        assertFalse(sync(WORKREQUEST).hasError());
        assertEquals(0, requests.getSolicitudReparacionById(1002).getSyncState());
    }

    @Test
    public void cancellingAllSynchronizationCancelsTheFourSyncs() throws Exception {
        Account account = login();
        for (String authority : new String[]{USER, EQUIPMENTS, WORKREQUEST, ATTACH}) AccountHelper.forceSync(ctx, authority);
        AccountHelper.cancelAllSynchronization(Robolectric.buildActivity(Activity.class).get());
        for (String authority : new String[]{USER, EQUIPMENTS, WORKREQUEST, ATTACH}) assertEquals(0, syncRequests(account, authority));
    }

    @Test
    public void pendingConformityIsNotifiedOnce() throws Exception {
        login();
        sync(USER); sync(EQUIPMENTS); sync(WORKREQUEST);
        assertEquals("Solicitudes pendientes de conformidad",
                shadowOf(notifications().getNotification(-200000000)).getContentTitle());
        assertTrue(shadowOf(notifications().getNotification(-200000000).contentIntent).isImmutable());
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        sync(WORKREQUEST);
        assertNull(notifications().getNotification(-200000000));
    }

    @Test
    public void anExpiredTokenIsRenewedAndARefusedOneIsNotified() throws Exception {
        // Makes the login token last 2 seconds. The property is cleared in finally so other tests
        // get the default lifetime even if login throws.
        System.setProperty("stub.tokenSeconds", "2");
        Account account;
        try {
            account = login();
        } finally {
            System.clearProperty("stub.tokenSeconds");
        }
        String oldToken = am.getUserData(account, "token");
        // Adds a copy of the first staff member as id 13, so four staff after the sync show that
        // the equipment sync finished on the renewed token.
        JsonObject staff = stub.server.data().getAsJsonArray("staff").get(0).getAsJsonObject().deepCopy();
        staff.addProperty("id", 13);
        stub.server.data().getAsJsonArray("staff").add(staff);
        // Sleeping 2.5 s lets the 2 s token expire before the equipment sync runs.
        Thread.sleep(2500);
        assertFalse(sync(EQUIPMENTS).hasError());
        assertNotEquals(oldToken, am.getUserData(account, "token"));
        // expires_in is kept as text, so this only checks that it sorts after 2001. A yyyy-MM-dd
        // HH:mm:ss date from 2001 on passes, but the 2000-01-01 value set below would not.
        assertTrue(am.getUserData(account, "expires_in").compareTo("2001") > 0);
        assertFalse(new ParameterDBAdapter(ctx).getParametrosByTipo("NU").isEmpty());
        assertEquals(4, new PersonnelDBAdapter(ctx).getAllPersonal().size());
        // No Dispositivo no autorizado notification (id 423452) may appear while the token is
        // renewed.
        assertNull(notifications().getNotification(423452));

        // An unknown token, a changed password and a past expiry make the renewal fail, so the
        // user sync must report an error and post notification 42429089.
        am.setUserData(account, "token", "desconocido");
        am.setUserData(account, "password", "cambiada");
        am.setUserData(account, "expires_in", "2000-01-01 00:00:00");
        assertTrue(sync(USER).hasError());
        assertEquals("Credencial Inválida.", shadowOf(notifications().getNotification(42429089)).getContentTitle());
        // With the expiry in the future, the equipment and work-request syncs run with the unknown
        // token and must end with notification 423452.
        am.setUserData(account, "expires_in", "2100-01-01 00:00:00");
        sync(EQUIPMENTS);
        sync(WORKREQUEST);
        assertEquals("Dispositivo no autorizado", shadowOf(notifications().getNotification(423452)).getContentTitle());
    }

    /** A new request's attachment of that file, as the attachments tab stores it. */
    private static Adjunto attachment(File file, Adjunto.MediaType type) {
        Adjunto a = new Adjunto();
        a.setTipoEntidad(Adjunto.TipoEntidad.Solicitud); a.setTipo(type);
        // A random description keeps the two attachments distinct, and path and name point the
        // upload at the file on disk.
        a.setDescripcion(UUID.randomUUID().toString()); a.setPath(file.getPath()); a.setFileName(file.getName());
        a.setFileSize(file.length()); a.setTamanio(com.zaltara.utils.Utils.formatFileSize(file.length()));
        return a;
    }

    @Test
    public void attachmentSyncUploadsTheBytesOfANewRequestsAttachmentAndBringsBackTheServerList() throws Exception {
        loginAndSyncAll();
        File image = new File(ctx.getCacheDir(), "sello.png");
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        File videoFile = new File(ctx.getCacheDir(), "ruido.mp4");
        // These bytes only need to survive the round trip exactly; the server keeps them as
        // Base64, which is decoded below for comparison.
        byte[] videoBytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        try (FileOutputStream out = new FileOutputStream(videoFile)) { out.write(videoBytes); }
        WorkRequestDBAdapter requests = new WorkRequestDBAdapter(ctx);
        SolicitudReparacion created = newRequest(requests, attachment(image, Adjunto.MediaType.Imagen), attachment(videoFile, Adjunto.MediaType.Video));

        // The work-request sync runs first so the request has a server id, found afterwards by its
        // GUID among the server's workRequests.
        assertFalse(sync(WORKREQUEST).hasError());
        assertFalse(sync(ATTACH).hasError());
        int serverId = -1;
        for (JsonElement e : stub.server.data().getAsJsonArray("workRequests"))
            if (created.getGUID().toString().equals(e.getAsJsonObject().get("guid").getAsString())) serverId = e.getAsJsonObject().get("id").getAsInt();
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        for (JsonElement e : stub.server.data().getAsJsonArray("attachments"))
            if (e.getAsJsonObject().get("entityId").getAsInt() == serverId)
                stored.put(e.getAsJsonObject().get("fileName").getAsString(), e.getAsJsonObject().get("bytes").getAsString());
        // PNG bytes depend on the encoder, so only their presence is checked.
        assertFalse(stored.get("sello.png").isEmpty());
        assertArrayEquals(videoBytes, java.util.Base64.getDecoder().decode(stored.get("ruido.mp4")));
        java.util.ArrayList<Adjunto> local = new AttachmentBAdapter(ctx).getAdjuntoByEntidad(serverId, Adjunto.TipoEntidad.Solicitud);
        assertEquals(2, local.size());
        // After the sync, local rows are the server's entries, with path [download] and state
        // SYNC_CONSUMAN instead of the cache files.
        assertEquals("[download]", local.get(0).getPath());
        assertEquals(Adjunto.AttachSyncState.SYNC_CONSUMAN, local.get(0).getSyncState());
        // Request 1001 keeps its one attachment from the server list, so the download replaced
        // nothing that belonged to other requests.
        assertEquals(1, new AttachmentBAdapter(ctx).getAdjuntoByEntidad(1001, Adjunto.TipoEntidad.Solicitud).size());
    }

    @Test
    public void downloadOfAnAttachmentTheServerDoesNotHaveFails() throws Exception {
        Account account = login();
        String url = ctx.getString(com.zaltara.consumanrequest.R.string.url_servicios) + "/api/attachment/";
        assertFalse(new SyncAttachs(url, ctx, am.getUserData(account, "token")).download("download/999", "falta.png"));
    }
}
