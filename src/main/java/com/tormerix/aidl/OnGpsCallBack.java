package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/**
 * Callbacks of a location request.
 */
public interface OnGpsCallBack {
    void onGetGps(GpsSource gps);

    void onError(String message);
}
