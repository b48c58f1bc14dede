package com.tormerix.interfaces;

/**
 * Told by ServiceManager.forceinit when the binders have been rebuilt.
 */
public interface OnInitListener {
    void onSucc();
}
