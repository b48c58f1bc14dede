package com.tormerix.aidl;

/**
 * Callbacks of a barcode scan.
 */
public interface OnBarcodeCallBack {
    void onCaptured(String barcode);

    void onError(String message);
}
