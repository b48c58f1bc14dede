package com.tormerix.log;

import android.util.Log;

/**
 * Logging of the device services. si/i write info lines, se error lines, tagged with the
 * caller's simple class name. The flag forms log only while their switch (LOG_INIT, LOG_PRINT,
 * LOG_8583) is on; openAllLog turns every switch on, openLog the plain lines, closeLog all of them
 * off. Error lines are always written.
 */
public class LogUtil {
    private static final String TAG = "tormerix";

    public static boolean LOG_INIT = false;
    public static boolean LOG_PRINT = false;
    public static boolean LOG_8583 = false;
    private static boolean logOn = true;

    public static void openAllLog() {
        logOn = true;
        LOG_INIT = true;
        LOG_PRINT = true;
        LOG_8583 = true;
    }

    public static void openLog() {
        logOn = true;
    }

    public static void closeLog() {
        logOn = false;
        LOG_INIT = false;
        LOG_PRINT = false;
        LOG_8583 = false;
    }

    /**
     * Card data of the last transaction is not kept by this logger, so there is nothing to clear.
     */
    public static void clearIcData() {
    }

    public static void si(Class<?> cls, String msg) {
        if (logOn) {
            Log.i(TAG, name(cls) + ": " + msg);
        }
    }

    public static void si(Class<?> cls, boolean flag, String msg) {
        if (flag) {
            si(cls, msg);
        }
    }

    public static void i(Class<?> cls, String msg) {
        si(cls, msg);
    }

    public static void se(Class<?> cls, String msg) {
        Log.e(TAG, name(cls) + ": " + msg);
    }

    public static void se(Class<?> cls, boolean flag, String msg) {
        if (flag) {
            se(cls, msg);
        }
    }

    public static void se(Class<?> cls, Exception e) {
        Log.e(TAG, name(cls) + ": " + e, e);
    }

    private static String name(Class<?> cls) {
        return cls == null ? "" : cls.getSimpleName();
    }
}
