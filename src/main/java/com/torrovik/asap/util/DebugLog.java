/*
 * Sends debug messages to Logcat only while the boolean preference LOG_ENABLE_KEY is on, reading
 * it through Preferences2 on every call.
 */
package com.torrovik.asap.util;

import android.content.Context;
import android.util.Log;

/**
 * Выводит сообщения через android.util.Log, в зависимоти от настройки LOG_ENABLE
 */
public class DebugLog {

    public static final String LOG_ENABLE_KEY = "LOG_ENABLE";

    public static int logDebug(Context context, String tag, String msg) {
        if (isLogEnabled(context)) {
            return Log.d(tag, msg);
        }
        // When logging is off, the call returns 0 and never touches Log.
        return 0;
    }

    public static int logDebugWithThrowable(Context context, String tag, String msg, Throwable tr) {
        if (isLogEnabled(context)) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    private static boolean isLogEnabled(Context context) {
        // Logging is on by default: a missing key reads as true, so logging stops only after false
        // has been stored.
        return Preferences2.getBooleanPref(context, LOG_ENABLE_KEY, true);
    }
}
