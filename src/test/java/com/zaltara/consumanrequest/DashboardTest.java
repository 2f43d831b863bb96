/*
 * Robolectric tests that drive the dashboard on data from the stub server. Before each test the
 * rule starts the server and setUp logs in as the seeded user and runs all four sync adapters;
 * after each test the rule stops the server and drops the database helper. Helpers open the
 * activity, find a tab's list by its type, read each row's number text and build the options menu
 * so item visibility can be checked. Each test then works through one dashboard job and checks
 * list rows, started intents, toasts, local rows and the server's copy.
 */
package com.zaltara.consumanrequest;

import static com.zaltara.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zaltara.TestSupport;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.entities.Equipment;
import com.zaltara.setup.SetupRegisterActivity;
import com.zaltara.utils.CharacterDrawable;
import com.zaltara.utils.ListViewSolicitudAdapter;
import com.zaltara.utils.SlidingTabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The dashboard's jobs on data that came through the stub server's sync. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public final TestSupport.Server stub = new TestSupport.Server();
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the account and the five synced requests, numbers 501 to 505,
        // stored locally.
        account = loginAndSyncAll();
    }


    static DashboardActivity open() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling the main looper delivers the results posted to it before any assertion reads the
        // lists.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the TabSolicitudes fragment whose type equals the argument; the empty type is the tab
     * with all requests. Fragments without a view are skipped, so only created tabs match.
     */
    static ListView tab(DashboardActivity activity, String type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TabSolicitudes && type.equals(((TabSolicitudes) f).type) && f.getView() != null)
                return f.getView().findViewById(R.id.solicitudes_listView);
        throw new AssertionError("no tab " + type);
    }

    /** Number text of each row, in list order. */
    static List<String> rows(ListView list) {
        List<String> numbers = new ArrayList<>();
        // Each row is built with a null convertView, so the read does not depend on what the
        // ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            numbers.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ls_numero)).getText().toString());
        return numbers;
    }

    static int position(ListView list, String number) {
        return rows(list).indexOf(number);
    }

    private static char letter(View row) throws Exception {
        // CharacterDrawable's character field is private, so reflection reads the letter drawn in
        // the row's state image.
        Field f = CharacterDrawable.class.getDeclaredField("character");
        f.setAccessible(true);
        return f.getChar(((android.widget.ImageView) row.findViewById(R.id.ls_state)).getDrawable());
    }

    private static Menu menu(DashboardActivity activity) {
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu, so item visibility can be
        // read without an action bar.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.viewpager)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * A 360dp-wide xhdpi screen with native graphics gives the views real measured sizes, which
     * the tab strip check at the end needs.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFourTabsListTheSyncedRequestsWithTheirRows() throws Exception {
        DashboardActivity activity = open();
        assertEquals(List.of("Nro: 501"), rows(tab(activity, "PC")));
        // GT's order is not asserted, so its three numbers are checked with containsAll.
        assertEquals(3, rows(tab(activity, "GT")).size());
        assertTrue(rows(tab(activity, "GT")).containsAll(List.of("Nro: 502", "Nro: 503", "Nro: 504")));
        assertEquals(List.of("Nro: 505"), rows(tab(activity, "FN")));
        ListView all = tab(activity, "");
        assertEquals(5, rows(all).size());

        // Rows are found by number text because the all tab's order is not fixed here.
        View pending = all.getAdapter().getView(position(all, "Nro: 501"), null, all);
        assertTrue(((TextView) pending.findViewById(R.id.ls_equipo)).getText().toString().startsWith("Bomba centrífuga 1 - La bomba"));
        assertEquals("Alta", ((TextView) pending.findViewById(R.id.ls_nivel_urgencia)).getText().toString());
        assertEquals("OT cerrada", ((TextView) pending.findViewById(R.id.ls_solicitante)).getText().toString());
        assertEquals('P', letter(pending));
        assertEquals('O', letter(all.getAdapter().getView(position(all, "Nro: 502"), null, all)));
        assertEquals('S', letter(all.getAdapter().getView(position(all, "Nro: 503"), null, all)));
        assertEquals('F', letter(all.getAdapter().getView(position(all, "Nro: 505"), null, all)));

        SlidingTabLayout strip = activity.findViewById(R.id.sliding_tabs);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View last = ((ViewGroup) strip.getChildAt(0)).getChildAt(3);
        // The strip is wider than the screen, so selecting page 3 must scroll until the fourth tab
        // lies wholly inside the visible range.
        assertTrue(strip.getChildAt(0).getWidth() > strip.getWidth());
        assertTrue(last.getLeft() >= strip.getScrollX() && last.getRight() <= strip.getScrollX() + strip.getWidth());
    }

    @Test
    public void theFilterPopupNarrowsEveryTabAndClearingRestoresThem() {
        DashboardActivity activity = open();
        // The clean-filter item stays hidden while no filter is set.
        assertFalse(menu(activity).findItem(R.id.dashboard_clean_filter).isVisible());
        shadowOf(activity).clickMenuItem(R.id.dashboard_filter);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        Spinner urgency = popup.findViewById(R.id.popup_filtros_nivel_urgencia);
        // Urgency is chosen by its text, since the item order is not assumed.
        for (int i = 0; i < urgency.getCount(); i++)
            if ("Baja".equals(urgency.getItemAtPosition(i).toString())) urgency.setSelection(i);
        popup.findViewById(R.id.popup_filtros_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(menu(activity).findItem(R.id.dashboard_clean_filter).isVisible());
        // Baja leaves 2 rows in the all tab, both in GT, and none in PC: the filter narrows every
        // tab.
        assertEquals(2, rows(tab(activity, "")).size());
        assertEquals(2, rows(tab(activity, "GT")).size());
        assertEquals(0, rows(tab(activity, "PC")).size());

        shadowOf(activity).clickMenuItem(R.id.dashboard_filter);
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_filtros_number)).setText("503");
        popup.findViewById(R.id.popup_filtros_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Nro: 503"), rows(tab(activity, "")));

        // Clearing restores all 5 rows and hides the item again.
        shadowOf(activity).clickMenuItem(R.id.dashboard_clean_filter);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu(activity).findItem(R.id.dashboard_clean_filter).isVisible());
        assertEquals(5, rows(tab(activity, "")).size());
    }

    @Test
    public void aPresetEquipmentFilterShowsItsRemoveButtonWhichClearsIt() {
        DashboardActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.dashboard_filter);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        AutoCompleteTextView equipment = popup.findViewById(R.id.popup_filtros_equipo);
        int bomba = 0;
        while (((Equipment) equipment.getAdapter().getItem(bomba)).getId() != 1) bomba++;
        equipment.getOnItemClickListener().onItemClick(null, null, bomba, 0);
        popup.findViewById(R.id.popup_filtros_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Equipment 1 appears in 2 of the 5 requests.
        assertEquals(2, rows(tab(activity, "")).size());

        shadowOf(activity).clickMenuItem(R.id.dashboard_filter);
        popup = ShadowDialog.getLatestDialog();
        // Reopened with an equipment filter set, the popup shows the remove button; removing it
        // and accepting brings back all 5 rows.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_filtros_borrar_equipo).getVisibility());
        popup.findViewById(R.id.popup_filtros_borrar_equipo).performClick();
        popup.findViewById(R.id.popup_filtros_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(tab(activity, "")).size());
    }

    @Test
    public void aTapOnATextFilteredListOpensTheRequestShownAtThatPosition() throws Exception {
        DashboardActivity activity = open();
        ListView all = tab(activity, "");
        ListViewSolicitudAdapter adapter = (ListViewSolicitudAdapter) all.getAdapter();
        // The adapter's filter runs asynchronously, hence waitFor on the count.
        adapter.getFilter().filter("503");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals(List.of("Nro: 503"), rows(all));
        // A tap at position 0 of the filtered list must open request 1003 (number 503), not the
        // row that held position 0 before filtering.
        shadowOf(all).performItemClick(0);
        assertEquals("1003", shadowOf(activity).getNextStartedActivity().getStringExtra("ID_SOLICITUD"));
        assertEquals(1003, adapter.getByPosition(0).getId());
    }

    @Test
    public void afterARecreationClearingTheFilterReloadsTheRestoredTabsAndEachChangeSyncsOncePerTab() {
        org.robolectric.android.controller.ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class).setup();
        // recreate rebuilds the activity and its fragments from saved state; clearing the filter
        // must still reload the restored tabs.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DashboardActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.dashboard_clean_filter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(tab(activity, "")).size());
        int before = syncRequests(account, ATTACH);
        sync(WORKREQUEST);
        // A single work-request sync must raise the attachment sync count by exactly 4, one per
        // tab.
        assertEquals(before + 4, syncRequests(account, ATTACH));
    }

    @Test
    public void aSwipeRequestsASyncTheListReloadsWhenItEndsAndBackTwiceLeaves() throws Exception {
        DashboardActivity activity = open();
        ListView all = tab(activity, "");
        // The swipe layout is the list's parent when the tab wraps it; otherwise it is looked up
        // by id.
        SwipeRefreshLayout swipe = ((View) all.getParent()) instanceof SwipeRefreshLayout
                ? (SwipeRefreshLayout) all.getParent() : activity.findViewById(R.id.solicitudes_swipeRefresh);
        // SwipeRefreshLayout's listener is private, so reflection reads it and the test calls it
        // as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int before = syncRequests(account, WORKREQUEST);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One swipe requests exactly one work-request sync.
        assertEquals(before + 1, syncRequests(account, WORKREQUEST));

        // Renumbering 1003 to 603 on the server shows that the finished sync stops the spinner and
        // reloads the list.
        serverRequest(stub.server, 1003).addProperty("number", 603);
        sync(WORKREQUEST);
        assertFalse(swipe.isRefreshing());
        assertTrue(rows(tab(activity, "")).contains("Nro: 603"));

        // The first back press only shows the press-again toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pulse_salir), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logOutFromTheProfileBoxRemovesTheAccountEmptiesTheTablesAndOpensSetup() throws Exception {
        DashboardActivity activity = open();
        activity.findViewById(R.id.profileBox).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the log-out dialog must remove the account, empty the user and work-request
        // tables and start the setup screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(account());
        assertNull(new UserDBAdapter(activity).getUsuario());
        assertTrue(new WorkRequestDBAdapter(activity).selectAll(0, 0, 0, "", "").isEmpty());
        assertEquals(SetupRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A sync that ends after the log out still tells the lists.
        activity.getContentResolver().notifyChange(android.net.Uri.parse("content://" + WORKREQUEST + "/"), null, false);
        // Runs the change notification's observers; nothing may throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNewRequestButtonOpensTheFormOrFirstTheLocationDialog() throws Exception {
        DashboardActivity activity = open();
        // With setting 77 off the button opens the form directly, with no idLayout extra.
        activity.findViewById(R.id.new_solicitud).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolicitudReparacionActivity.class.getName(), form.getComponent().getClassName());
        assertFalse(form.hasExtra("idLayout"));

        setSetting(stub.server, 77, true);
        // A user sync brings the changed setting 77 to the device.
        sync(USER);
        activity.findViewById(R.id.new_solicitud).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView locations = dialog.getListView();
        int sector = -1;
        for (int i = 0; i < locations.getCount(); i++)
            if (locations.getItemAtPosition(i).toString().endsWith("Sector Producción")) sector = i;
        shadowOf(locations).performItemClick(sector);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form = shadowOf(activity).getNextStartedActivity();
        assertEquals("b965bc3b-d9f6-4332-83fd-1fbbc7a2b7d5", form.getStringExtra("idLayout"));

        SolicitudReparacionActivity opened = Robolectric.buildActivity(SolicitudReparacionActivity.class, form).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.AutoCompleteTextView equipment = opened.findViewById(R.id.solicitud_equipo);
        // The form opened from that intent offers the 2 equipment items of the chosen location.
        assertEquals(2, equipment.getAdapter().getCount());
    }

    @Test
    public void longPressRatesAClosedOrderShowsAGivenRatingAndRefusesOrDeletes() throws Exception {
        DashboardActivity activity = open();
        ListView pending = tab(activity, "PC");
        // A long press on the first pending row opens the rating dialog.
        pending.getOnItemLongClickListener().onItemLongClick(pending, null, 0, 0);
        android.app.Dialog rating = ShadowDialog.getLatestDialog();
        RatingBar bar = rating.findViewById(R.id.popup_conformidad_rating);
        View remarks = rating.findViewById(R.id.popup_conformidad_observaciones);
        // The remarks box stays hidden until a rating is set; at 2 stars it appears.
        assertEquals(View.GONE, remarks.getVisibility());
        bar.setRating(2f);
        assertEquals(View.VISIBLE, remarks.getVisibility());
        ((EditText) remarks).setText("tardaron mucho");
        int before = syncRequests(account, WORKREQUEST);
        rating.findViewById(R.id.popup_conformidad__accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting gives 1001 sync state 4 locally and requests a sync; after that sync the
        // server holds the 2.0 rating and the remarks.
        assertEquals(4, new WorkRequestDBAdapter(activity).getSolicitudReparacionById(1001).getSyncState());
        assertTrue(syncRequests(account, WORKREQUEST) > before);
        sync(WORKREQUEST);
        JsonObject rated = serverRequest(stub.server, 1001);
        assertEquals(2.0, rated.get("accordingRating").getAsDouble(), 0.01);
        assertEquals("tardaron mucho", rated.get("accordingObservations").getAsString());

        ListView finished = tab(activity, "FN");
        finished.getOnItemLongClickListener().onItemLongClick(finished, null, position(finished, "Nro: 505"), 0);
        android.app.Dialog given = ShadowDialog.getLatestDialog();
        // An already rated request shows its rating of 4 with the accept button hidden.
        assertEquals(4f, ((RatingBar) given.findViewById(R.id.popup_conformidad_rating)).getRating(), 0.01);
        assertEquals(View.GONE, given.findViewById(R.id.popup_conformidad__accept).getVisibility());
        given.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ListView all = tab(activity, "");
        all.getOnItemLongClickListener().onItemLongClick(all, null, position(all, "Nro: 502"), 0);
        // 502 and 504 are refused with different messages, while 503 asks for confirmation.
        assertEquals(activity.getString(R.string.solicitud_no_eliminar), ShadowToast.getTextOfLatestToast());
        all.getOnItemLongClickListener().onItemLongClick(all, null, position(all, "Nro: 504"), 0);
        assertEquals(activity.getString(R.string.solicitud_no_eliminar_comprobante), ShadowToast.getTextOfLatestToast());
        all.getOnItemLongClickListener().onItemLongClick(all, null, position(all, "Nro: 503"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming gives 1003 sync state 3, and after the next sync its row is gone.
        assertEquals(3, new WorkRequestDBAdapter(activity).getSolicitudReparacionById(1003).getSyncState());
        sync(WORKREQUEST);
        assertFalse(rows(tab(activity, "")).contains("Nro: 503"));
    }
}
