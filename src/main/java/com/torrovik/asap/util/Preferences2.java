/*
 * Reads and writes int and boolean values in the app-private SharedPreferences file "ASAPPrefs",
 * opening it by name on every call. Writers use commit, which blocks until the value is stored,
 * and readers return the given default when the key is absent.
 */
package com.torrovik.asap.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class Preferences2 {

    /**
     * commit is synchronous and its boolean result is ignored; the lint suppression silences the
     * suggestion to use apply.
     */
    @SuppressLint("ApplySharedPref")
    public static void putIntPref(@NonNull Context context, @NonNull String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Reading a key that was stored with another type, such as a boolean, makes SharedPreferences
     * throw ClassCastException.
     */
    public static int getIntPref(@NonNull Context context, @NonNull String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    @SuppressLint("ApplySharedPref")
    public static void putBooleanPref(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBooleanPref(@NonNull Context context, @NonNull String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }
}
