/*
 * Drives the app's activities under Robolectric and checks which screen each one leads to and what
 * it shows. The splash launch is repeated under three states of preferences and accounts to see
 * which screen it starts. dashboard() stores a user row and a logged-in account, then builds the
 * dashboard so its header, tabs and drawer can be checked. The legend, settings and about screens
 * are built directly and need no stored data.
 */
package com.zaltara.consumanrequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaltara.TestSupport;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.Usuario;
import com.zaltara.setup.WelcomeActivity;
import com.zaltara.utils.SlidingTabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch, the dashboard's frame and drawer, and the legend, settings and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs after every test, because dashboard() writes a user row that a later test must not
     * find.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * Builds the splash screen and polls for the activity it starts, sleeping 100 ms between
     * checks for at most 50 checks, so a start that comes late (within about five seconds) is
     * still seen. The started intent is printed and returned.
     */
    private static Intent launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("SplashActivity started " + next.getComponent().getShortClassName());
        return next;
    }

    @Test
    public void launchGoesToWelcomeFirstThenToDashboardWhenAnAccountExists() throws Exception {
        // With no preference set and no account, the splash opens the welcome screen.
        Intent first = launch();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());

        // Clearing the first-run flag alone is not enough: without an account the splash still
        // goes to the welcome screen. commit() writes synchronously, so the next launch reads the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_run", false).commit();
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());

        // Only once an account of this type exists does the splash open the dashboard.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("jperez", "consumanrequest.com"), "x", null);
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }

    /**
     * Stores what the dashboard reads: a user row whose names form the header, and an account
     * whose withLogin data is "True". Idling the main looper runs the work the activity posted
     * during setup, so its views are filled before the caller inspects them.
     */
    static DashboardActivity dashboard() throws Exception {
        Usuario u = new Usuario();
        u.setId(1); u.setUser_name("jperez"); u.setPassword("x"); u.setId_personal(10);
        u.setNombres_personal("Juan"); u.setApellidos_personal("Perez");
        u.setPuedeAutorizar(false); u.setCanAuthorizeReceipt(false); u.setCanGenerateWO(false);
        new UserDBAdapter(RuntimeEnvironment.getApplication()).insert(u);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("jperez", "consumanrequest.com");
        am.addAccountExplicitly(account, "x", null);
        am.setUserData(account, "withLogin", "True");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void dashboardShowsTabsDrawerAndOpensEachEntry() throws Exception {
        DashboardActivity activity = dashboard();
        // The header joins first names and surnames with a space: "Juan" and "Perez" give "Juan
        // Perez".
        assertEquals("Juan Perez", ((TextView) activity.findViewById(R.id.userName)).getText().toString());

        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // The tab layout's first child is the strip that holds one TextView per pager page, so its
        // child count must match the adapter's four.
        android.view.ViewGroup strip = (android.view.ViewGroup) tabs.getChildAt(0);
        assertEquals(4, strip.getChildCount());
        assertEquals(activity.getString(R.string.pendiente_conformidad), ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.todos), ((TextView) strip.getChildAt(3)).getText().toString());
        // Clicking the third tab must move the pager to index 2 and mark that tab selected.
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertNotNull(activity.findViewById(R.id.new_solicitud));

        ListView nav = activity.findViewById(R.id.navList);
        assertEquals(4, nav.getAdapter().getCount());
        // Drawer entries in position order, paired with the activity each one must start.
        Class<?>[] targets = {SyncProgressActivity.class, LegendActivity.class, AjustesActivity.class, AboutActivity.class};
        for (int i = 0; i < 4; i++) {
            // Each started intent is read right after its click, so every entry is checked before
            // the next click queues another intent.
            nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, 0);
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void legendSettingsAndAboutScreens() {
        LegendActivity legend = Robolectric.buildActivity(LegendActivity.class).setup().get();
        ListView list = legend.findViewById(R.id.legend_listView);
        // The legend lists five rows. The description in row 4 must equal the fifth string of
        // legend_values, so rows map to that array by index.
        assertEquals(5, list.getAdapter().getCount());
        String[] meanings = legend.getResources().getStringArray(R.array.legend_values);
        TextView meaning = list.getAdapter().getView(4, null, list).findViewById(R.id.legend_descripcion);
        assertEquals(meanings[4], meaning.getText().toString());
        assertTrue((legend.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up arrow is enabled, and choosing it starts the dashboard.
        shadowOf(legend).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), shadowOf(legend).getNextStartedActivity().getComponent().getClassName());

        ActivityController<AjustesActivity> settings = Robolectric.buildActivity(AjustesActivity.class).setup();
        EditTextPreference url = (EditTextPreference) settings.get().findPreference("url_consuman");
        CheckBoxPreference delete = (CheckBoxPreference) settings.get().findPreference("sync_delete_work_request");
        // Values set through the preference objects must appear in the default shared preferences
        // under the same keys.
        url.setText("http://localhost:9999");
        delete.setChecked(true);
        assertEquals("http://localhost:9999", PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("url_consuman", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings.get()).getBoolean("sync_delete_work_request", false));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        // Only checks that the version text contains "1.0", not its exact form.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }
}
