/*
 * Start and finish hooks that receive a Context and may throw RklException.
 */
package com.sdk.common.remotekeyload;

import android.content.Context;

public interface RklCallback {
    void onStart(Context context) throws RklException;

    void onFinish(Context context) throws RklException;
}
