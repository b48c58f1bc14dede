/*
 * Stores and reads string values in the app's default SharedPreferences through static methods, so
 * callers pass no file name. Writes use apply(), which updates the in-memory map at once and
 * writes to disk in the background.
 */
package com.sdk.common.preferances;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsUtils {
    public static void saveString(final Context context, final String key, final String value)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(final Context context, final String key)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields an empty string rather than null, so an absent key and a stored
        // empty string look the same here.
        return prefs.getString(key, "");
    }

    public static String getStringOrDefault(final Context context, final String key, final String defValue)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defValue);
    }
}
