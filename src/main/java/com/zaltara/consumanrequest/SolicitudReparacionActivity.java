/*
 * Hosts the editor for one repair request as swipeable tabs. onCreate reads the intent extras and
 * either loads an existing request from the database by id or creates an empty one. It then builds
 * the tab list and hands the request and flags to every tab fragment through its arguments. Saving
 * goes through the first tab's save(), whose result supplies the sync state that is returned to
 * the caller. An expedited sync is also requested on save. Home and back both finish with
 * RESULT_CANCELED, after a discard confirmation when editing.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.entities.Adjunto;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SolicitudReparacionActivity extends AppCompatActivity {

    public static final int CODE = 0;

    /**
     * Only the size of this static list is read: it sets the page count and the offscreen limit,
     * not the values. An existing request yields [1, 3, 2], which gives three tabs. A new request
     * yields [1, 2], so only positions 0 and 1 exist and the state-list tab at position 2 is never
     * created.
     */
    private static final ArrayList<Integer> tabListCount = new ArrayList<>();

    /**
     * Each instance of the activity hands its own fragments to its pager, so a form never shows
     * the views of one opened before. fAttachs is built in onCreate from the current request's
     * attachments.
     */
    private final Fragment fWorkRequest = new TabWorkRequest();
    private final Fragment fStateList = new TabStateList();
    private Fragment fAttachs;

    public SolicitudReparacion request;
    private int workRequestId;
    private Boolean isEdit;
    private Boolean isNew;

    private String idLayout;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    WorkRequestDBAdapter dbSolicitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_reparacion);

        // The tab list is static, so it is rebuilt for every new instance
        tabListCount.clear();
        tabListCount.add(1);

        isEdit = false;

        Bundle extras = getIntent().getExtras();
        try {
            // isEdit is true only when the int extra "isEdit" equals 1. A missing key reads as 0,
            // which means false.
            isEdit = extras.getInt("isEdit") == 1;
            if (extras.getString("ID_SOLICITUD") != null) {
                isNew = false;
                // The id arrives as a string. A non-numeric value throws into the catch below
                // before tab 3 or tab 2 is added, which leaves a single tab.
                workRequestId = Integer.parseInt(extras.getString("ID_SOLICITUD"));
                dbSolicitud = new WorkRequestDBAdapter(this);
                tabListCount.add(3);
                request = dbSolicitud.getSolicitudReparacionById(workRequestId);
            } else {
                isNew = true;
                request = new SolicitudReparacion();
            }

            // The attachments tab is added for both new and existing requests.
            tabListCount.add(2);
            fAttachs = new TabAttachs(request.getAdjuntos(), Adjunto.TipoEntidad.Solicitud);

        } catch (Exception e) {
            // Failures here are only printed, and the activity goes on to build the pager with
            // whatever state was reached.
            e.printStackTrace();
        }

        idLayout = extras.getString("idLayout", "");

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        mSlidingTabLayout.setCustomTabColorizer(position -> Color.WHITE);

        // With a limit of page count minus one, every tab stays loaded; three tabs give a limit of
        // 2. The tabs are then not destroyed while the user swipes.
        mViewPager.setOffscreenPageLimit(tabListCount.size() - 1);
        mSlidingTabLayout.setViewPager(mViewPager);

        getSupportActionBar().setElevation(0);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancel();
                return true;
            case R.id.solicitud_ok:
                // The first tab is taken from the adapter, or from the fragment manager after a
                // recreation. If it is absent, save runs with a sync state of -1.
                TabWorkRequest workRequestTab = (TabWorkRequest) ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(0);
                String result;
                int syncState = -1;
                if (workRequestTab != null) {
                    result = workRequestTab.save();
                    // Any result without "OK" is treated as a validation message: it is shown and
                    // the activity stays open. On success, the text after the first ';' is the
                    // sync state, so "OK;2" gives 2.
                    if (!result.contains("OK")) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    syncState = Integer.parseInt(result.split(";")[1]);
                }
                save(syncState);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When editing, leaving needs confirmation: the positive button only closes the dialog,
        // and the negative one discards through cancel(). When not editing, the activity is
        // cancelled directly.
        if (isEdit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Si continua se perderan los cambios realizados. ¿Está seguro que desea continuar?");
            builder.setPositiveButton("Continuar Editando", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Descartar cambios y salir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.show();
            // The dialog's message view is looked up after show(), because the dialog creates its
            // views only when shown.
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            dialog.show();
        } else cancel();
    }

    /**
     * Returns RESULT_OK with a message and the sync state, then requests a manual, expedited sync
     * of the work-request authority for the first account of the type. With no such account,
     * indexing [0] throws: a toast appears and the activity is not finished, although the result
     * is already set.
     */
    private void save(int syncState) {
        Intent intent = new Intent(this, DashboardActivity.class);
        try {
            if (isEdit) {
                intent.putExtra("result", "Se modificó la solicitud");
            } else {
                intent.putExtra("result", "Se generó una nueva solicitud");
            }
            intent.putExtra("SyncState", syncState);
            setResult(Activity.RESULT_OK, intent);


            Account account = AccountManager.get(this).getAccountsByType("consumanrequest.com")[0];
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.workrequest.provider", settingsBundle);

            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Error al guardar la Solicitud", Toast.LENGTH_SHORT).show();
        }
    }

    private void cancel() {
        Intent intent = new Intent(this, DashboardActivity.class);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * A FragmentPagerAdapter that returns a fragment corresponding
     * to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled only by getItem; after a recreation the pager reuses the restored pages without
         * calling getItem, so getFragment finds those by the tag the pager gave them.
         */
        private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = fWorkRequest;
                    break;
                case 1:
                    fragment = fAttachs;
                    break;
                case 2:
                    fragment = fStateList;
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }

            // Every page gets the same arguments: the request plus the new, edit, id and layout
            // values.
            Bundle arguments = new Bundle();
            arguments.putBoolean("ARG_NEW", isNew);
            arguments.putParcelable("ARG_SOLICITUD", request);
            arguments.putBoolean("ARG_EDITAR", isEdit);
            arguments.putInt("ARG_ID", workRequestId);
            arguments.putString("ARG_ID_LAYOUT", idLayout);

            // A fragment handed out before may already carry a bundle. In
            // that case the new values are merged into it instead of replacing it.
            if (fragment.getArguments() == null) fragment.setArguments(arguments);
            else fragment.getArguments().putAll(arguments);

            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabListCount.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.solicitud);
                case 1:
                    return getString(R.string.attachs);
                case 2:
                    return getString(R.string.states);
            }
            // Positions outside 0 to 2 get an empty title.
            return "";
        }

        public Fragment getFragment(int key) {
            Fragment fragment = mPageReferenceMap.get(key);
            return fragment != null ? fragment : getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + key);
        }
    }
}
