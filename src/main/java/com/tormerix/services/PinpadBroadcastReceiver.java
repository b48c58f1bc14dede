package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;

/**
 * Answer of the system PIN pad service ("recvpinblock"): extra "result" 0 with the PIN block as
 * hex in "pinblock", 65533 when the cardholder cancelled, another code on error. Handed to the
 * listener once, then the receiver unregisters itself.
 */
public class PinpadBroadcastReceiver extends BroadcastReceiver {
    private final OnPinInputListener listener;
    private final Context context;

    public PinpadBroadcastReceiver(OnPinInputListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        int result = intent.getIntExtra("result", -1);
        LogUtil.si(PinpadBroadcastReceiver.class, "recvpinblock result = " + result);
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
        if (listener == null) {
            return;
        }
        if (result == 0) {
            String pinBlock = intent.getStringExtra("pinblock");
            listener.onConfirm(pinBlock == null ? null : BCDHelper.StrToBCD(pinBlock), pinBlock == null);
        } else if (result == 65533) {
            listener.onCancel();
        } else {
            listener.onError(result);
        }
    }
}
