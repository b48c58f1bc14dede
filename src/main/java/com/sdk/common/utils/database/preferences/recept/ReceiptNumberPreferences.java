/*
 * Persists a receipt number as a decimal string in the RCPT_NO preference group, with read,
 * overwrite and step-by-one operations. The increment and decrement methods each read the stored
 * string, parse it as an int, adjust it and write it back. The value must therefore stay a
 * parseable integer for them to work, even though setReceiptNumber accepts any non-null text.
 */
package com.sdk.common.utils.database.preferences.recept;

import android.content.Context;

import com.sdk.common.utils.database.preferences.PreferenceStore;

public class ReceiptNumberPreferences {
    private static final Object LOCK = new Object();
    private static volatile ReceiptNumberPreferences instance;
    private final String prefsName = "RCPT_NO";
    private final String keyName = "RCPT_NO_KEY";

    public static ReceiptNumberPreferences getInstance() {
        ReceiptNumberPreferences result = instance;
        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new ReceiptNumberPreferences();
                }
            }
        }
        return result;
    }

    public void setReceiptNumber(final Context context, final String rcptNo) {
        // A null number is dropped rather than written, so the stored value stays as it was.
        if (rcptNo != null)
            PreferenceStore.getInstance().putString(keyName, rcptNo, context, prefsName);
    }

    public String getReceiptNumber(final Context context) {
        return PreferenceStore.getInstance().getString(keyName, context, prefsName);
    }

    public void incrementReceiptNumber(final Context context) {
        String rcptNo = PreferenceStore.getInstance().getString(keyName, context, prefsName);
        // A missing or empty value restarts the count at "1"; otherwise, for example, "41" becomes
        // "42". A non-numeric stored string makes Integer.parseInt throw NumberFormatException
        // before anything is written, and "2147483647" wraps to "-2147483648".
        if (rcptNo != null && !rcptNo.isEmpty())
            rcptNo = String.valueOf((Integer.parseInt(rcptNo) + 1));
        else rcptNo = "1";
        PreferenceStore.getInstance().putString(keyName, rcptNo, context, prefsName);
    }

    public void decrementReceiptNumber(final Context context) {
        String rcptNo = PreferenceStore.getInstance().getString(keyName, context, prefsName);
        // Mirrors the increment: "42" becomes "41", "1" becomes "0" and "0" becomes "-1". A
        // missing or empty value is written as "1", exactly as incrementReceiptNumber does.
        if (rcptNo != null && !rcptNo.isEmpty())
            rcptNo = String.valueOf((Integer.parseInt(rcptNo) - 1));
        else rcptNo = "1";
        PreferenceStore.getInstance().putString(keyName, rcptNo, context, prefsName);
    }
}
