/*
 * Reads and writes single values in the app's default shared preferences, fetching those
 * preferences from the given context on every call. Readers fall back to the given default, or to
 * null for the string set, when the lookup throws, for example when a key holds a value of another
 * type. Writers queue the change with apply and return true when no exception was raised, so true
 * does not confirm the value reached disk.
 */
package com.zaltara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceHelper {

    public static int getPreference(Context context, String preferenceId, int defaultValue){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // getInt throws ClassCastException when the key holds a non-int value; the catch turns
            // that into the default.
            return preferences.getInt(preferenceId,  defaultValue);
        }
        catch (Exception e) { return defaultValue; }
    }

    public static String getPreference(Context context, String preferenceId, String defaultValue){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getString(preferenceId,  defaultValue);
        }
        catch (Exception e) { return defaultValue; }
    }

    public static boolean getPreference(Context context, String preferenceId, boolean defaultValue){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean(preferenceId,  defaultValue);
        }
        catch (Exception e) { return defaultValue; }
    }

    public static boolean savePreference(Context context, String preferenceId, String value){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            preferences.edit().putString(preferenceId,  value).apply();

            return true;
        }
        catch (Exception e) { return false; }
    }

    public static boolean savePreference(Context context, String preferenceId, boolean value){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean(preferenceId,  value).apply();

            return true;
        }
        catch (Exception e) { return false; }
    }

    public static boolean savePreference(Context context, String preferenceId, int value){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putInt(preferenceId,  value).apply();

            return true;
        }
        catch (Exception e) { return false; }
    }

    /**
     * No float reader exists here; reading a stored float through the int overload hits the type
     * mismatch and returns the default.
     */
    public static boolean savePreference(Context context, String preferenceId, float value){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putFloat(preferenceId,  value).apply();

            return true;
        }
        catch (Exception e) { return false; }
    }

    public static Set<String> getPreferenceSet(Context context, String preferenceId){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns null both when the key is absent and when reading fails, so callers cannot
            // tell the two apart.
            return preferences.getStringSet(preferenceId,  null);
        }
        catch (Exception e) { return null; }
    }

    public static boolean IsPreferenceInSet(Context context, String preferenceId, String data){
        try{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> set =preferences.getStringSet(preferenceId, null);

            // A missing set counts as containing every value, so with nothing saved under
            // preferenceId any data gives true, while a failed read gives false.
            return set == null || set.contains(data);
        }
        catch (Exception e) { return false; }
    }

}
