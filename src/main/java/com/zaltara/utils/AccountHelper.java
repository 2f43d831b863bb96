/*
 * Static helpers around the app's single sync account. Each method finds it through getAccount,
 * which takes the first account of the app's type. When no such account exists, each method does
 * nothing, and getAccountData returns an empty string. The helpers read and write account user
 * data, request an immediate sync, set up periodic sync, and switch or cancel automatic sync for
 * the four provider authorities. Two methods are plain wrappers over the global master sync
 * switch.
 */
package com.zaltara.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncRequest;
import android.os.Build;
import android.os.Bundle;

public class AccountHelper {

        /**
         * Returns "" only when there is no account; with an account, a key that was never set
         * comes back as null from getUserData, so callers can see either value.
         */
        public static String getAccountData(Context context, String key) {
                String data = "";
                Account _account = getAccount(context);

                if(_account != null) {
                        final AccountManager am = AccountManager.get(context);
                        data = am.getUserData(_account, key);
                }
                return data;
        }

        public static void setAccountData(Context context, String key, String value) {
                Account _account = getAccount(context);

                if(_account != null) {
                        final AccountManager am = AccountManager.get(context);
                        am.setUserData(_account, key, value);
                }
        }

        /**
         * The manual flag makes the framework run the sync even when automatic sync is off, and
         * the expedited flag places it ahead of other pending syncs.
         */
        public static void forceSync(Context context, String authority) {
                Account _account = getAccount(context);

                if(_account != null) {
                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                        ContentResolver.requestSync(_account, authority, settingsBundle);
                }
        }

        /**
         * The account is marked syncable and set to auto-sync before the periodic schedule is
         * added; without the first two steps the framework would not run the scheduled syncs.
         */
        public static void configureSyncFor(Context context, String authority, long seconds) {
                Account _account = getAccount(context);

                if(_account != null) {
                        ContentResolver.setIsSyncable(_account, authority, 1);
                        ContentResolver.setSyncAutomatically(_account, authority, true);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                // From KitKat the periodic schedule goes through a SyncRequest
                                // with a one-second flex window, e.g. seconds = 3600 asks for an
                                // hourly sync with almost no timing slack.
                                ContentResolver.requestSync(new SyncRequest.Builder()
                                        .syncPeriodic(seconds, 1)
                                        .setSyncAdapter(_account, authority)
                                        .setExtras(new Bundle()).build());
                        }else{
                                // Older releases fall back to addPeriodicSync with empty extras
                                // and the same period.
                                ContentResolver.addPeriodicSync(_account, authority, Bundle.EMPTY, seconds);
                        }

                }
        }

        /**
         * Changes only the auto-sync flag of the four authorities; syncable state and periodic
         * schedules stay as configured.
         */
        public static void setSyncMode(Activity activity, boolean mode) {
                Account _account = getAccount(activity);

                if(_account != null) {
                        ContentResolver.setSyncAutomatically(_account, "com.zaltara.synchronizationrequest.user.provider", mode);
                        ContentResolver.setSyncAutomatically(_account, "com.zaltara.synchronizationrequest.equipments.provider", mode);
                        ContentResolver.setSyncAutomatically(_account, "com.zaltara.synchronizationrequest.workrequest.provider", mode);
                        ContentResolver.setSyncAutomatically(_account, "com.zaltara.synchronizationrequest.attach.provider", mode);

                }
        }
        /**
         * Cancels the running or pending syncs of the four authorities for this account; schedules
         * and auto-sync flags are left in place.
         */
        public static void cancelAllSynchronization(Activity activity) {
                Account _account = getAccount(activity);

                if(_account != null) {
                        ContentResolver.cancelSync(_account, "com.zaltara.synchronizationrequest.user.provider");
                        ContentResolver.cancelSync(_account, "com.zaltara.synchronizationrequest.equipments.provider");
                        ContentResolver.cancelSync(_account, "com.zaltara.synchronizationrequest.workrequest.provider");
                        ContentResolver.cancelSync(_account, "com.zaltara.synchronizationrequest.attach.provider");

                }
        }

        public static boolean getMasterSyncAutomatically() {
                return ContentResolver.getMasterSyncAutomatically();
        }

        /**
         * Only ever turns master sync on; no argument allows turning it off.
         */
        public static void setMasterSyncAutomatically() {
                ContentResolver.setMasterSyncAutomatically(true);
        }

        public static Account getAccount(Context context) {

                Account[] accounts = AccountManager.get(context).getAccountsByType("consumanrequest.com");
                // The first account in AccountManager's order is used; null means no account of
                // this type is registered.
                return accounts.length > 0 ? accounts[0] : null;
        }
}
