/*
 * Stores one boolean in the OFFLINE_LOG_WAS_CALL preference group recording whether the offline
 * log was called. setOfflineLogWasCalled writes it and isOfflineLogWasCalled reads it, both
 * through PreferenceStore. The singleton holds no state beyond the group and key names, and the
 * value is reached through the passed Context.
 */
package com.sdk.common.utils.database.preferences.stoplists;

import android.content.Context;

import com.sdk.common.utils.database.preferences.PreferenceStore;

public class OfflineLogPreferences {
    private static final Object LOCK = new Object();
    private static volatile OfflineLogPreferences instance;
    private final String prefsName = "OFFLINE_LOG_WAS_CALL";
    private final String keyName = "OFFLINE_LOG_WAS_CALL_KEY";

    /**
     * Same double-checked locking as the other preference singletons: instance is volatile and
     * re-read under LOCK, so only one object is ever created.
     */
    public static OfflineLogPreferences getInstance() {
        OfflineLogPreferences result = instance;
        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new OfflineLogPreferences();
                }
            }
        }
        return result;
    }

    public void setOfflineLogWasCalled(final Context context, final boolean wasCalled) {
        PreferenceStore.getInstance().putBoolean(keyName, wasCalled, context, prefsName);
    }

    public boolean isOfflineLogWasCalled(final Context context) {
        return PreferenceStore.getInstance().getBoolean(keyName, context, prefsName);
    }
}
