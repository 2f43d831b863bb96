/*
 * Robolectric tests that drive the repair-request form activity over data that `setUp` has already
 * logged in and synced from the stub server. Each test builds the form through `form`, or its own
 * controller, and works its widgets, picker dialogs, menu items and activity results. After each
 * step it idles the main looper so that posted work has run before anything is asserted. A save
 * reports its first failed check as a toast, and no toast counts as success. Results are read back
 * through `WorkRequestDBAdapter` and `AttachmentBAdapter`, and some tests sync again to see what
 * the stub server received.
 */
package com.zaltara.consumanrequest;

import static com.zaltara.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zaltara.TestSupport;
import com.zaltara.data_access.AttachmentBAdapter;
import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.utils.DatePickerFragment;
import com.zaltara.utils.TimePickerFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The request form, its states and attachments tabs, on data that came through the stub server's sync. */
@RunWith(RobolectricTestRunner.class)
public class RequestFormTest {

    /** The device's media store as the gallery, camera and recorder hand back: content://AUTHORITY/path is that file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The same authority registers the provider in the attachments test and builds the URIs
         * that `answer` returns.
         */
        static final String AUTHORITY = "com.zaltara.test.media";
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{uri.getPath()});
            return c;
        }
        /**
         * The remaining operations return null or zero and store nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The JUnit rule gives each test a fresh stub server. `setSetting` and `serverRequest` change
     * its data through `stub.server`, and a later sync carries those changes into the app.
     */
    @Rule
    public final TestSupport.Server stub = new TestSupport.Server();
    /**
     * Set by `setUp`. Some tests remove it from AccountManager to cover the no-account paths, and
     * the download test reads its "token" user data.
     */
    private Account account;
    /**
     * The application context, shared by the database adapters, AccountManager and DownloadManager
     * lookups.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Rules wrap `@Before`, so the server is already running here. Every test therefore starts
        // with an account and synced data, such as requests 1001 and 1003 and the equipment list.
        account = loginAndSyncAll();
    }


    /**
     * Every form gets `idUsuario` 1 on top of the given intent, and `setup()` runs it through
     * create, start and resume. Clearing the started-activity queue means a later
     * `getNextStartedActivity` only sees what the test's own step launched. The idle lets posted
     * loading finish first.
     */
    private static SolicitudReparacionActivity form(Intent intent) {
        SolicitudReparacionActivity activity = Robolectric.buildActivity(SolicitudReparacionActivity.class,
                intent.putExtra("idUsuario", 1)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent existing(int id, boolean editable) {
        // The id travels as a string and the edit flag as 1 or 0, so `existing(1003, true)` gives
        // `ID_SOLICITUD` "1003" and `isEdit` 1.
        return new Intent().putExtra("ID_SOLICITUD", String.valueOf(id)).putExtra("isEdit", editable ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(SolicitudReparacionActivity activity, Class<T> type) {
        // Returns the first support fragment of the requested type and fails with that type's name
        // when the tab has not been created.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError(type.getName());
    }

    private static String save(SolicitudReparacionActivity activity) {
        // Toasts are reset first, so a null return means the save showed no toast, which the tests
        // read as a successful save. Otherwise the text is the failed check's message.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.solicitud_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void press(android.app.AlertDialog dialog) {
        // Clicks the positive button and then idles, so the dialog's listener and anything it
        // posts have run before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Only an `ACTION_UP` at (1,1) is dispatched, with equal down and event times. Idling
        // afterwards lets the resulting picker dialog show, so that `ShadowDialog.getLatestDialog`
        // returns it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewRequestIsCheckedThenSavedLocallyAndShowsAsNewOnTheDashboard() throws Exception {
        DashboardActivity dashboard = DashboardTest.open();
        dashboard.findViewById(R.id.new_solicitud).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        SolicitudReparacionActivity activity = form(new Intent(started));
        // An empty form fails on observations first; each later save shows the next check in
        // order: urgency, required date, then equipment.
        assertEquals("observaciones es obligatorio", save(activity));
        ((EditText) activity.findViewById(R.id.solicitud_observaciones)).setText("no enciende");
        assertEquals("Debe seleccionar nivel de urgencia", save(activity));
        ((Spinner) activity.findViewById(R.id.solicitud_nivel_urgencia)).setSelection(1);

        // The date and hour are spinners whose single entry comes from a picker dialog opened by
        // `tap`.
        Spinner date = activity.findViewById(R.id.solicitud_fecha_requerida);
        tap(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (2020, 0, 1) shows as "01/01/2020", day first.
        picker.updateDate(2020, 0, 1);
        press(picker);
        assertEquals("01/01/2020", date.getSelectedItem().toString());
        // The picked date lies before the request's generation date, so the save is refused.
        assertEquals("La fecha de requerida no puede ser inferior a la fecha de generación", save(activity));
        tap(date);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Next year's month 5, which is June, is later checked as `Calendar.MONTH` 5 on the saved
        // request.
        picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1, 5, 30);
        press(picker);
        Spinner hour = activity.findViewById(R.id.solicitud_hora_requerida);
        tap(hour);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 5);
        press(timePicker);
        // Hour 9 and minute 5 show zero-padded as "09:05".
        assertEquals("09:05", hour.getSelectedItem().toString());
        assertEquals("El equipo es obligatorio", save(activity));

        AutoCompleteTextView equipment = activity.findViewById(R.id.solicitud_equipo);
        equipment.setText("Bom");
        // Stays -1 unless the loop finds the adapter entry whose key is BOM-001.
        int bomba = -1;
        for (int i = 0; i < equipment.getAdapter().getCount(); i++)
            if ("BOM-001".equals(((Equipment) equipment.getAdapter().getItem(i)).getClave())) bomba = i;
        // The listener is called with null parent and view, so it can only rely on the position.
        equipment.getOnItemClickListener().onItemClick(null, null, bomba, 0);
        assertEquals("Bomba centrífuga 1", equipment.getText().toString());
        // Choosing an equipment locks the field; the clear button in the scan test unlocks it
        // again.
        assertFalse(equipment.isEnabled());

        // The sync count is taken before the successful save so the test can check that the save
        // starts exactly one WORKREQUEST sync.
        int syncs = syncRequests(account, WORKREQUEST);
        assertNull(save(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(syncs + 1, syncRequests(account, WORKREQUEST));
        // The request created on the device is read back under local id -1.
        SolicitudReparacion saved = new WorkRequestDBAdapter(ctx).getSolicitudReparacionById(-1);
        assertEquals(SolicitudReparacion.SYNC_NUEVA_ANDROID, saved.getSyncState());
        assertEquals("no enciende", saved.getObservacion());
        assertEquals(1, saved.getEquipment().getId());
        // Urgency spinner position 1 corresponds to level id 21 in the synced data.
        assertEquals(21, saved.getNivel_de_urgencia().getId());
        assertEquals(5, saved.getFecha_requerida().get(java.util.Calendar.MONTH));

        // The result goes back to the dashboard with the intent it originally started. The
        // dashboard then toasts the new-request message, and its tab lists the row as "Nueva".
        shadowOf(dashboard).receiveResult(started, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Se generó una nueva solicitud", ShadowToast.getTextOfLatestToast());
        assertTrue(DashboardTest.rows(DashboardTest.tab(dashboard, "")).contains("Nueva"));
    }

    /** Holds the form's required date and hour spinners, and builds them again when recreated. */
    public static class SpinnerHost extends Activity {
        /**
         * Builds the form's two spinner ids in code, without a layout. A recreated instance
         * therefore has the same ids, and a restored picker can find its target spinner.
         */
        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
            for (int id : new int[]{R.id.solicitud_fecha_requerida, R.id.solicitud_hora_requerida}) {
                Spinner spinner = new Spinner(this);
                spinner.setId(id);
                layout.addView(spinner);
            }
            setContentView(layout);
        }
    }

    @Test
    public void aDateOrTimePickerOpenWhileItsActivityIsRecreatedStillFillsItsSpinner() {
        ActivityController<SpinnerHost> host = Robolectric.buildActivity(SpinnerHost.class).setup();
        // The picker is told the target spinner's id and shown on the framework FragmentManager.
        // The recreate then rebuilds both the activity and the dialog.
        new DatePickerFragment(R.id.solicitud_fecha_requerida).show(host.get().getFragmentManager(), "datePicker");
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // (2030, 0, 5) must land in the new activity's spinner as "05/01/2030", which shows the
        // restored picker targets the recreated view and not the old one.
        picker.updateDate(2030, 0, 5);
        press(picker);
        assertEquals("05/01/2030", ((Spinner) host.get().findViewById(R.id.solicitud_fecha_requerida)).getSelectedItem().toString());
        // The time picker reuses the "datePicker" tag; by now the date picker has already been
        // dismissed.
        new TimePickerFragment(R.id.solicitud_hora_requerida).show(host.get().getFragmentManager(), "datePicker");
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 5);
        press(timePicker);
        assertEquals("09:05", ((Spinner) host.get().findViewById(R.id.solicitud_hora_requerida)).getSelectedItem().toString());
    }

    @Test
    public void withSetting59OnUrgencyAndRequiredDateAreNeitherShownNorAsked() throws Exception {
        // Setting 59 is switched on at the server and only reaches the app through the USER sync
        // that follows.
        setSetting(stub.server, 59, true);
        sync(USER);
        SolicitudReparacionActivity activity = form(new Intent());
        assertEquals(View.GONE, activity.findViewById(R.id.solicitud_nivel_urgencia).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.solicitud_fecha_requerida).getVisibility());
        ((EditText) activity.findViewById(R.id.solicitud_observaciones)).setText("gotea");
        // With urgency and date hidden, a form holding only observations next fails on equipment.
        assertEquals("El equipo es obligatorio", save(activity));
        scan(activity, Activity.RESULT_OK, "EQ:3");
        assertNull(save(activity));
        // The saved request carries no urgency level at all.
        assertNull(new WorkRequestDBAdapter(ctx).getSolicitudReparacionById(-1).getNivel_de_urgencia());
    }

    private void scan(SolicitudReparacionActivity activity, int result, String code) {
        // The search button must start `BarCodeScanner`. The result is then returned with the code
        // under `SCAN_RESULT`, or with no data when the code is null, which is the cancel case.
        activity.findViewById(R.id.solicitud_buscar_equipo).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarCodeScanner.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, result, code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScanPicksTheEquipmentByIdOrKeyAndSaysWhatIsWrongOtherwise() {
        SolicitudReparacionActivity activity = form(new Intent());
        AutoCompleteTextView equipment = activity.findViewById(R.id.solicitud_equipo);
        // An "EQ:" prefix picks the equipment by id: "EQ:2" toasts the id message plus "2" and
        // fills in that equipment's name.
        scan(activity, Activity.RESULT_OK, "EQ:2");
        assertEquals(activity.getString(R.string.equip_id) + "2", ShadowToast.getTextOfLatestToast());
        assertEquals("Compresor de aire", equipment.getText().toString());
        assertFalse(equipment.isEnabled());
        activity.findViewById(R.id.solicitud_borrar_equipo).performClick();
        assertTrue(equipment.isEnabled());

        // A code without the prefix is looked up as an equipment key.
        scan(activity, Activity.RESULT_OK, "TAB-003");
        assertEquals(activity.getString(R.string.clave_equipo) + "TAB-003", ShadowToast.getTextOfLatestToast());
        assertTrue(equipment.getText().toString().length() > 0);
        // Unknown ids, negative ids, a non-numeric id and a cancelled scan each produce their own
        // toast.
        scan(activity, Activity.RESULT_OK, "EQ:99");
        assertEquals(activity.getString(R.string.equip_missing), ShadowToast.getTextOfLatestToast());
        scan(activity, Activity.RESULT_OK, "EQ:-3");
        assertEquals(activity.getString(R.string.equip_id_negativo), ShadowToast.getTextOfLatestToast());
        scan(activity, Activity.RESULT_OK, "EQ:x");
        assertEquals(activity.getString(R.string.qrcode_wrong), ShadowToast.getTextOfLatestToast());
        scan(activity, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.qrcode_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExistingRequestWithAWorkOrderOpensReadOnlyWithItsStatesAndDownloadsItsAttachment() throws Exception {
        // Request 1001 has a work order and opens read-only, with its number, people, planned date
        // and solution filled in.
        SolicitudReparacionActivity activity = form(existing(1001, false));
        assertEquals("501", ((TextView) activity.findViewById(R.id.solicitud_numero)).getText().toString());
        assertEquals("Pérez, Juan", ((TextView) activity.findViewById(R.id.solicitud_solicitante)).getText().toString());
        assertEquals("Ruiz, Carlos", ((TextView) activity.findViewById(R.id.solicitud_gestor)).getText().toString());
        assertEquals("01/03/2024 14:00:00", ((TextView) activity.findViewById(R.id.solicitud_fecha_planificada)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.wr_solution_comment)).getText().toString().length() > 1);
        assertFalse(activity.findViewById(R.id.solicitud_observaciones).isEnabled());
        // The PopupMenu only supplies an empty Menu for the tab to fill. The save item is hidden
        // when the request cannot be edited.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.viewpager)).getMenu();
        fragment(activity, TabWorkRequest.class).onCreateOptionsMenu(menu, new MenuInflater(activity));
        assertFalse(menu.findItem(R.id.solicitud_ok).isVisible());

        ListView states = fragment(activity, TabStateList.class).getView().findViewById(R.id.ot_lvwTools);
        // The state history from the sync has 4 entries, and the first one names the user and a
        // non-empty state.
        assertEquals(4, states.getAdapter().getCount());
        View first = states.getAdapter().getView(0, null, states);
        assertEquals("jperez", ((TextView) first.findViewById(R.id.list_item_state_user)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.list_item_state_state)).getText().toString().isEmpty());

        View attachTab = fragment(activity, TabAttachs.class).getView();
        // Taking pictures is hidden on a read-only request, but its one synced attachment is still
        // listed.
        assertEquals(View.GONE, attachTab.findViewById(R.id.attach_take_picture).getVisibility());
        ListView attachments = attachTab.findViewById(R.id.attach_ot_lvwAttachs);
        assertEquals(1, attachments.getAdapter().getCount());
        assertEquals("Solicitud", ((TextView) attachments.getAdapter().getView(0, null, attachments).findViewById(R.id.list_img_adjuntas_tipo)).getText().toString());
        // Storage permission is granted before the click so that the tap goes straight to a
        // download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(attachments).performItemClick(0);
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() > 0);
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        // The enqueued download targets attachment 1's download path and carries the account's
        // token in its headers.
        assertTrue(shadowOf(request).getUri().toString().endsWith("/api/attachment/download/1"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains(AccountManager.get(ctx).getUserData(account, "token")));
    }

    @Test
    public void aDownloadAfterADeniedPermissionAsksAgainAndWithoutAnAccountEndsQuietly() throws Exception {
        SolicitudReparacionActivity activity = form(existing(1001, false));
        ListView attachments = fragment(activity, TabAttachs.class).getView().findViewById(R.id.attach_ot_lvwAttachs);
        // With the permission not granted and a rationale pending, a tap requests the permission
        // directly and shows no dialog.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowDialog.reset();
        shadowOf(attachments).performItemClick(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountManager.get(ctx).removeAccountExplicitly(account);
        // Running AsyncTask work inline makes the download attempt finish within the click. With
        // no account it ends by closing the dialog it opened, and nothing is enqueued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(attachments).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecreatedFormKeepsItsAttachmentsAndSavesTheRequest() throws Exception {
        ActivityController<SolicitudReparacionActivity> viewed = Robolectric.buildActivity(SolicitudReparacionActivity.class, existing(1001, false)).setup();
        // A recreated read-only form must still list the synced attachment.
        viewed.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ListView attachments = fragment(viewed.get(), TabAttachs.class).getView().findViewById(R.id.attach_ot_lvwAttachs);
        assertEquals(1, attachments.getAdapter().getCount());

        ActivityController<SolicitudReparacionActivity> edited = Robolectric.buildActivity(SolicitudReparacionActivity.class, existing(1003, true)).setup();
        // An editable form that was recreated still saves its observations into request 1003.
        edited.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edited.get().findViewById(R.id.solicitud_observaciones)).setText("salta al arrancar");
        assertNull(save(edited.get()));
        assertEquals("salta al arrancar", new WorkRequestDBAdapter(ctx).getSolicitudReparacionById(1003).getObservacion());
    }

    @Test
    public void withNoAccountTheFormStillOpensAndWithoutARequestArgumentTheTabStillTakesAPick() {
        AccountManager.get(ctx).removeAccountExplicitly(account);
        SolicitudReparacionActivity activity = form(new Intent());
        // Without an account the requester field is left empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.solicitud_solicitante)).getText().toString());

        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        TabWorkRequest viewed = new TabWorkRequest(), blank = new TabWorkRequest();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("ARG_ID", 1001);
        viewed.setArguments(args);
        blank.setArguments(new android.os.Bundle());
        // One tab gets `ARG_ID` 1001 and the other gets empty arguments. `commitNow` creates both
        // views at once, so the blank tab's equipment list can be picked from straight away.
        fm.beginTransaction().add(android.R.id.content, viewed).add(android.R.id.content, blank).commitNow();
        AutoCompleteTextView equipment = blank.getView().findViewById(R.id.solicitud_equipo);
        equipment.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertFalse(equipment.isEnabled());
    }

    private void answer(SolicitudReparacionActivity activity, String content) throws Exception {
        File file = new File(ctx.getCacheDir(), content);
        // Writes 1536 zero bytes, which later shows as 1536 / 1024 = "1.5 KB".
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[1536]); }
        // Answers whatever the form started last with a content URI whose path is the file's path,
        // which the media provider's query turns back into that path.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MediaStoreStandIn.AUTHORITY + file.getPath())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingAnImageAfterARefusedCameraAsksForItAgainRatherThanOpeningTheCamera() {
        SolicitudReparacionActivity activity = form(new Intent());
        // With the camera permission refused and a rationale pending, the picture button asks for
        // the permission again.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        fragment(activity, TabAttachs.class).getView().findViewById(R.id.attach_take_picture).performClick();
        // Robolectric records the permission request as a started activity, so the chooser is not
        // what comes next.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).peekNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void anEditableRequestTakesAttachmentsDeletesANewOneAndSavesForTheNextSync() throws Exception {
        // Registers the media provider and makes storage mounted and writable, so the picked files
        // can be resolved and stored.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server copy's required date is changed and then synced down, so the form shows
        // "20/07/2025" and "14:30".
        serverRequest(stub.server, 1003).addProperty("requiredDate", "2025-07-20T14:30:00");
        sync(WORKREQUEST);
        SolicitudReparacionActivity activity = form(existing(1003, true));
        assertEquals("20/07/2025", ((Spinner) activity.findViewById(R.id.solicitud_fecha_requerida)).getSelectedItem().toString());
        assertEquals("14:30", ((Spinner) activity.findViewById(R.id.solicitud_hora_requerida)).getSelectedItem().toString());
        EditText remark = activity.findViewById(R.id.solicitud_observaciones);
        assertTrue(remark.isEnabled());
        remark.setText("salta al arrancar");

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View attachTab = fragment(activity, TabAttachs.class).getView();
        attachTab.findViewById(R.id.attach_take_picture).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Two grant results are passed, one for each permission the picture button asked for. The
        // form then opens a chooser.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).peekNextStartedActivity().getAction());
        // Photo, video and audio are each answered right after the step that started their picker,
        // so every result goes back to the matching request.
        answer(activity, "foto.jpg");
        shadowOf(activity).clickMenuItem(R.id.solicitud_adjuntar_video);
        answer(activity, "video.mp4");
        shadowOf(activity).clickMenuItem(R.id.solicitud_menu_adjuntar_audio);
        answer(activity, "audio.3gp");
        ListView attachments = attachTab.findViewById(R.id.attach_ot_lvwAttachs);
        assertEquals(3, attachments.getAdapter().getCount());
        // Row 0 is the photo, showing its file name and its size in KB.
        View row = attachments.getAdapter().getView(0, null, attachments);
        assertEquals("foto.jpg", ((TextView) row.findViewById(R.id.list_img_adjuntas_descripcion)).getText().toString());
        assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.list_img_adjuntas_size)).getText().toString());

        // A long press on row 1, the video, followed by confirming the dialog, removes that new
        // attachment and leaves 2.
        attachments.getOnItemLongClickListener().onItemLongClick(attachments, null, 1, 0);
        press((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(2, ((ListView) attachTab.findViewById(R.id.attach_ot_lvwAttachs)).getAdapter().getCount());

        assertNull(save(activity));
        // An edited request returns the "modified" message to the dashboard, not the new-request
        // one.
        assertEquals("Se modificó la solicitud", shadowOf(activity).getResultIntent().getStringExtra(DashboardActivity.MENSAJE));
        SolicitudReparacion saved = new WorkRequestDBAdapter(ctx).getSolicitudReparacionById(1003);
        assertEquals(SolicitudReparacion.SYNC_MODIFICADA_ANDROID, saved.getSyncState());
        assertEquals("salta al arrancar", saved.getObservacion());
        // The two remaining attachments wait as unsynced until the next sync.
        assertEquals(2, new AttachmentBAdapter(ctx).selectAllNoSync().size());
        // The WORKREQUEST sync sends the edited observations to the server and keeps the required
        // date in ISO form.
        sync(WORKREQUEST);
        assertEquals("salta al arrancar", serverRequest(stub.server, 1003).get("observations").getAsString());
        assertEquals("2025-07-20T14:30:00", serverRequest(stub.server, 1003).get("requiredDate").getAsString());
    }
}
