/*
 * Runs the first full data sync as a chain of four sync authorities, in order: user, equipments,
 * work requests and attachments. Each step registers a ContentObserver on its authority's URI and
 * requests an expedited sync. When that observer fires, its onChange marks the step done, starts
 * the spinner on the next icon and launches the next step. The last observer enables Continue,
 * which unregisters all four observers and opens the dashboard. Back before completion offers to
 * exit, which removes the account, clears the local tables and returns to registration.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.DBAdapter;
import com.zaltara.setup.SetupRegisterActivity;
import com.zaltara.setup.SetupRegisterDataActivity;

public class SyncProgressActivity extends AppCompatActivity {
    /**
     * Each observer after the first is registered only from inside the previous one's onChange. It
     * reads the next observer field at that moment, so all four fields are already assigned when
     * that happens.
     */
    private ContentObserver mObserverConfiguration;
    private ContentObserver mObserverEntities;
    private ContentObserver mObserverWorkRequest;
    private ContentObserver mObserverAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_progress);

        ((TextView) findViewById(R.id.title_text)).setText("Sincronización de Datos...");

        ImageView sync_state_configuration = findViewById(R.id.sync_state_configuration);
        ImageView sync_state_entities = findViewById(R.id.sync_state_entities);
        ImageView sync_state_work_request = findViewById(R.id.sync_state_work_request);
        ImageView sync_state_attachments = findViewById(R.id.sync_state_attachments);

        Button btn_continue = findViewById(R.id.btn_continue);

        // The first account of this type is used. If none exists, indexing [0] throws.
        final Account account = AccountManager.get(this).getAccountsByType("consumanrequest.com")[0];

        // Any sync already queued or running for the four authorities is cancelled, so each is
        // started only by the chain below.
        ContentResolver.cancelSync(account, "com.zaltara.synchronizationrequest.user.provider");
        ContentResolver.cancelSync(account, "com.zaltara.synchronizationrequest.equipments.provider");
        ContentResolver.cancelSync(account, "com.zaltara.synchronizationrequest.workrequest.provider");
        ContentResolver.cancelSync(account, "com.zaltara.synchronizationrequest.attach.provider");

        // A single infinite rotation, 1.5 seconds per turn, is shared. Each step clears it from
        // the finished icon before starting it on the next one.
        Animation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // Manual and expedited extras make each requested sync run immediately instead of waiting
        // for the scheduler.
        final Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        // Fires when the user authority reports a change, which ends step one and starts the
        // equipments step.
        mObserverConfiguration = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                sync_state_configuration.clearAnimation();
                sync_state_configuration.setImageResource(R.drawable.ic_action_syncing_ok);
                sync_state_entities.setImageResource(R.drawable.ic_action_syncing);
                sync_state_entities.startAnimation(rotateAnimation);

                // The poll frequency is in seconds, so 36000 means one periodic sync every 10
                // hours.
                ContentResolver.addPeriodicSync(
                        account,
                        "com.zaltara.synchronizationrequest.equipments.provider",
                        Bundle.EMPTY,
                        36000L);

                // Periodic syncs run only while automatic sync is on for the authority, so it is
                // turned on; explicit requests run either way.
                ContentResolver.setSyncAutomatically(
                        account,
                        "com.zaltara.synchronizationrequest.equipments.provider",
                        true);

                // notifyForDescendants is true, so a change under any path of this authority fires
                // the observer.
                getContentResolver().registerContentObserver(
                        Uri.parse("content://com.zaltara.synchronizationrequest.equipments.provider/"),
                        true,
                        mObserverEntities);
                ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.equipments.provider", settingsBundle);
            }
        };

        // Fires when the equipments authority reports a change, which ends step two and starts the
        // work-request step.
        mObserverEntities = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                sync_state_entities.clearAnimation();
                sync_state_entities.setImageResource(R.drawable.ic_action_syncing_ok);
                sync_state_work_request.setImageResource(R.drawable.ic_action_syncing);
                sync_state_work_request.startAnimation(rotateAnimation);

                ContentResolver.addPeriodicSync(
                        account,
                        "com.zaltara.synchronizationrequest.workrequest.provider",
                        Bundle.EMPTY,
                        36000L);

                ContentResolver.setSyncAutomatically(
                        account,
                        "com.zaltara.synchronizationrequest.workrequest.provider",
                        true);

                getContentResolver().registerContentObserver(
                        Uri.parse("content://com.zaltara.synchronizationrequest.workrequest.provider/"),
                        true,
                        mObserverWorkRequest);

                ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.workrequest.provider", settingsBundle);

            }
        };

        // Fires when the work-request authority reports a change, which ends step three and starts
        // the attachments step.
        mObserverWorkRequest = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                sync_state_work_request.clearAnimation();
                sync_state_work_request.setImageResource(R.drawable.ic_action_syncing_ok);
                sync_state_attachments.setImageResource(R.drawable.ic_action_syncing);
                sync_state_attachments.startAnimation(rotateAnimation);

                ContentResolver.addPeriodicSync(
                        account,
                        "com.zaltara.synchronizationrequest.attach.provider",
                        Bundle.EMPTY,
                        36000L);

                ContentResolver.setSyncAutomatically(
                        account,
                        "com.zaltara.synchronizationrequest.attach.provider",
                        true);

                getContentResolver().registerContentObserver(
                        Uri.parse("content://com.zaltara.synchronizationrequest.attach.provider/"),
                        true,
                        mObserverAttachments);

                ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.attach.provider", settingsBundle);
            }
        };

        // Last step: it registers no further observer. Enabling Continue also tells onBackPressed
        // that the sync has finished.
        mObserverAttachments = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                sync_state_attachments.clearAnimation();
                sync_state_attachments.setImageResource(R.drawable.ic_action_syncing_ok);
                btn_continue.setEnabled(true);
            }
        };

        // Starts the chain: the configuration icon spins and the user authority is scheduled,
        // observed and synced first.
        sync_state_configuration.startAnimation(rotateAnimation);

        ContentResolver.addPeriodicSync(
                account,
                "com.zaltara.synchronizationrequest.user.provider",
                Bundle.EMPTY,
                36000L);

        ContentResolver.setSyncAutomatically(
                account,
                "com.zaltara.synchronizationrequest.user.provider",
                true);

        getContentResolver().registerContentObserver(
                Uri.parse("content://com.zaltara.synchronizationrequest.user.provider/"),
                true,
                mObserverConfiguration);
        ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.user.provider", settingsBundle);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four observers are unregistered here; onDestroy does it too for any other way
                // out.
                getContentResolver().unregisterContentObserver(mObserverConfiguration);
                getContentResolver().unregisterContentObserver(mObserverEntities);
                getContentResolver().unregisterContentObserver(mObserverWorkRequest);
                getContentResolver().unregisterContentObserver(mObserverAttachments);

                Intent i = new Intent(getBaseContext(), DashboardActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing dashboard in the task and closes the
                // activities above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserverConfiguration);
        getContentResolver().unregisterContentObserver(mObserverEntities);
        getContentResolver().unregisterContentObserver(mObserverWorkRequest);
        getContentResolver().unregisterContentObserver(mObserverAttachments);
    }

    @Override
    public void onBackPressed() {
        Button btnContinuar = findViewById(R.id.btn_continue);
        // A missing forceSync extra reads as false.
        boolean forceSync = getIntent().getExtras().getBoolean("forceSync",false);
        // While syncing and not forced, back asks whether to exit. When forced, or while still
        // syncing, it finishes. When the sync is done and not forced, neither branch runs, so back
        // does nothing and the user must press Continue.
        if (!btnContinuar.isEnabled() && !forceSync) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.warning_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit removes the first account of the type. The registration screen
                            // then depends on whether system configuration 76 is enabled. Local
                            // tables are cleared and the activity finishes. If anything in the try
                            // block throws, it is only printed and the activity stays, although
                            // the account has already been removed.
                            Account account = AccountManager.get(SyncProgressActivity.this).getAccountsByType("consumanrequest.com")[0];
                            AccountManager.get(SyncProgressActivity.this).removeAccount(account, null, null);
                            DBAdapter databaseHelper = new DBAdapter(SyncProgressActivity.this);
                            try {
                                ConfiguracionSistemaDBAdapater sc = new ConfiguracionSistemaDBAdapater(getBaseContext());

                                if (sc.getSystemConfigurationById(76).getEnabled()) {
                                    Intent i = new Intent(SyncProgressActivity.this, SetupRegisterActivity.class);
                                    i.putExtra("SplashLoaded", true);
                                    SyncProgressActivity.this.startActivity(i);
                                } else {
                                    Intent i = new Intent(SyncProgressActivity.this, SetupRegisterDataActivity.class);
                                    i.putExtra("SplashLoaded", true);
                                    SyncProgressActivity.this.startActivity(i);
                                }

                                databaseHelper.open();
                                databaseHelper.cleanTables();
                                databaseHelper.close();

                                finish();
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            builder.setNeutralButton(R.string.cancelar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The neutral button only closes the dialog, and the sync keeps
                            // running.
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else if (!btnContinuar.isEnabled() || forceSync)
            finish();
    }
}
