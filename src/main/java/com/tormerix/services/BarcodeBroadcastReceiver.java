package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

/**
 * Answer of a scan ("BarcodeResultAction", from the capture activity or the system scan service):
 * the code in extra "barcode", or the reason the scan ended in extra "error". A single scan hands
 * one answer to the callback and unregisters; a continuous one stays registered for further codes
 * until the scan ends with an error.
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_ERROR = "error";

    private final OnBarcodeCallBack callBack;
    private final Context context;
    private final boolean continuous;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context) {
        this(callBack, context, false);
    }

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context, boolean continuous) {
        this.callBack = callBack;
        this.context = context;
        this.continuous = continuous;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String barcode = intent.getStringExtra(EXTRA_BARCODE);
        LogUtil.si(BarcodeBroadcastReceiver.class, "scan result: " + barcode);
        if (!continuous || barcode == null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
        if (callBack == null) {
            return;
        }
        if (barcode != null) {
            callBack.onCaptured(barcode);
        } else {
            String error = intent.getStringExtra(EXTRA_ERROR);
            callBack.onError(error == null ? "scan failed" : error);
        }
    }
}
