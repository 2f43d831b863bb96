/*
 * Shows a portrait-only splash screen and, after a delay of 1.5 seconds, chooses the next screen.
 * The choice runs in a TimerTask on the timer's own thread. The welcome screen is shown on first
 * run or when no account of the app's type exists; otherwise the dashboard is shown. The next
 * activity is started and the splash then finishes.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltara.setup.WelcomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class  SplashActivity extends AppCompatActivity {

    private long splashDelay = 1500; //1.5 seconds
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevents the splash screen from rotating and changing orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash);

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // first_run defaults to true when the preference has never been stored, so a fresh
                // install always goes to the welcome screen.
                boolean firstRun = settings.getBoolean("first_run", true);

                //Used to determine if this is the first time the app is run, so the welcome screen will be shown,
                // or if an account exists and the dashboard will be shown

                Intent intent;
                if (firstRun) {
                    intent = new Intent().setClass(SplashActivity.this, WelcomeActivity.class);
                } else {
                    // After the first run, the dashboard is shown only if at least one account of
                    // this type exists. Otherwise the welcome screen is shown again.
                    Account[] list = AccountManager.get(getBaseContext()).getAccountsByType("consumanrequest.com");
                    if (list.length > 0)
                        intent = new Intent().setClass(SplashActivity.this, DashboardActivity.class);
                    else
                        intent = new Intent().setClass(SplashActivity.this, WelcomeActivity.class);
                }

                // Every target screen receives SplashLoaded = true.
                intent.putExtra("SplashLoaded", true);

                startActivity(intent); //Show the next screen and finish() the splash activity
                finish();
            }
        };

        timer = new Timer();
        // The task runs once, on a background thread owned by the Timer, after splashDelay
        // milliseconds.
        timer.schedule(task, splashDelay); //Schedule a task for single execution after a specified delay
    }

    /**
     * Leaving the splash, e.g. by back, cancels the timer, so no next screen follows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The portrait lock is applied again on every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
