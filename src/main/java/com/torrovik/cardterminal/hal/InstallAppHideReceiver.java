package com.torrovik.cardterminal.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result broadcast (action android.intent.action.INSTALL_APP_HIDE) of the device's
 * hidden installer and hands the int result (0 success, -100.. failures) to the callback.
 */
public class InstallAppHideReceiver extends BroadcastReceiver {

    public static final String ACTION_INSTALL_APP_HIDE = "android.intent.action.INSTALL_APP_HIDE";
    /**
     * Extra carrying the installer's int result.
     */
    public static final String EXTRA_RESULT = "result";
    private static final int DEFAULT_FAILED = -100;

    public interface Callback {
        void onResult(int resultState);
    }

    private final Callback callback;

    public InstallAppHideReceiver(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_INSTALL_APP_HIDE.equals(intent.getAction())) {
            return;
        }
        if (callback != null) {
            callback.onResult(intent.getIntExtra(EXTRA_RESULT, DEFAULT_FAILED));
        }
    }
}
