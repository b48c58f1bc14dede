/*
 * Keeps a single boolean flag in the EXEC_FLOW preference group under the IS_FLOW key. setIsFlow
 * writes the flag and isFlow reads it back, both through the shared PreferenceStore and a
 * caller-supplied Context. The lazily created singleton holds only the group and key names, so the
 * value itself lives in storage.
 */
package com.sdk.common.utils.database.preferences.flow;

import android.content.Context;

import com.sdk.common.utils.database.preferences.PreferenceStore;

public class ExecFlowPreferences {
    private static final Object LOCK = new Object();
    /**
     * volatile, so a thread taking the unlocked path in getInstance sees a fully built object.
     */
    private static volatile ExecFlowPreferences instance;
    private final String prefsName = "EXEC_FLOW";
    private final String flagKey = "IS_FLOW";

    public static ExecFlowPreferences getInstance() {
        ExecFlowPreferences result = instance;
        if (result == null) {
            // The second read under LOCK stops two first callers from each creating an instance,
            // while later calls skip the lock entirely.
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new ExecFlowPreferences();
                }
            }
        }
        return result;
    }

    public void setIsFlow(final Context context, final boolean isFlow) {
        PreferenceStore.getInstance().putBoolean(flagKey, isFlow, context, prefsName);
    }

    public boolean isFlow(final Context context) {
        return PreferenceStore.getInstance().getBoolean(flagKey, context, prefsName);
    }
}
