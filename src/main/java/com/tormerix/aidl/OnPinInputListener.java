package com.tormerix.aidl;

/**
 * Callbacks of a PIN entry on the PIN pad.
 */
public interface OnPinInputListener {
    /** A key was pressed: its code and the digits entered so far. */
    void onInput(int keyCode, int len);

    /** Entry ended: the PIN block (null when no PIN or offline verified) and whether bypassed. */
    void onConfirm(byte[] pinBlock, boolean isNonePin);

    void onCancel();

    void onError(int errorCode);

    /** The pad is shown; keys holds its key layout. */
    void onPinpadShow(byte[] keys);
}
