package com.sdk.common.utils.database.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences file, which is separate from the named
 * files used by PreferenceStore.
 */
public class DefaultPreferences {

    /**
     * Put a string value to default configuration.
     *
     * @param context context
     * @param key     key
     * @param value   value
     */
    public static void putDefaultString(final Context context, final String key, final String value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a crash right
        // after may lose the value.
        editor.apply();
    }

    /**
     * Get the string value saved in default shared preferences
     * with key {@code key}  or empty string if missing
     *
     * @param context context
     * @param key     key
     */
    public static String getDefaultString(final Context context, final String key) {
        return getDefaultStringOrFallback(context, key, "");
    }

    /**
     * Get the string value saved in default shared preferences
     * with key {@code key}  or {@code fallbackValue} if missing
     *
     * @param context       context
     * @param key           key
     * @param fallbackValue current fallback value
     */
    public static String getDefaultStringOrFallback(final Context context, final String key, String fallbackValue) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Throws ClassCastException if key holds a non-string value.
        return preferences.getString(key, fallbackValue);
    }

}
