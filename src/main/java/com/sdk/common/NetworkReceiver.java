package com.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Mantiene el estado de conexion (true, false)
 */
public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Last state received by any instance. It is false until the first broadcast arrives.
     */
    private static Boolean connected = false;

    /**
     * A diferencia de isNetworkConnected, este obtiene el ultimo estado recibido
     *
     * @return estado de conexion
     */
    public static Boolean getConnected() {
        return connected;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Queries the current connection on each broadcast instead of reading the intent.
        connected = isNetworkConnected(context);
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return nwInfo != null && nwInfo.isConnected();
    }
}
