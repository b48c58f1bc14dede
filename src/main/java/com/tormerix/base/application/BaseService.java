package com.tormerix.base.application;

import android.content.Context;

import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * Base of the device binders: the Android context they were built with and the argument checks
 * they run before touching the device. Each check throws an Exception naming the argument.
 */
public class BaseService {

    protected Context androidContext;

    public BaseService() {
    }

    protected void validateNull(Object value, String name) throws Exception {
        if (value == null) {
            throw new Exception(name + " must not be null");
        }
    }

    protected void validateMinNumber(long value, String name, int min) throws Exception {
        if (value < min) {
            throw new Exception(name + " must not be less than " + min);
        }
    }

    protected void validateMaxNumber(long value, String name, int max) throws Exception {
        if (value > max) {
            throw new Exception(name + " must not be greater than " + max);
        }
    }

    protected void validateEqual(int value, String name, int expected) throws Exception {
        if (value != expected) {
            throw new Exception(name + " must be " + expected);
        }
    }

    protected void validateInclude(int value, String name, int[] allowed) throws Exception {
        if (allowed != null) {
            for (int a : allowed) {
                if (a == value) {
                    return;
                }
            }
        }
        throw new Exception(name + " is not an allowed value: " + value);
    }

    /**
     * The device SDK version ("x.y.z_yyyymmdd") must be dated after the limit's date: limit
     * "2.1.26_20170608" passes on "2.1.30_20180101". A limit without "." and "_" is not checked.
     */
    protected void validateSdkVersion(String sdkVersionLimit) throws Exception {
        if (sdkVersionLimit == null || !sdkVersionLimit.contains(".") || !sdkVersionLimit.contains("_")) {
            return;
        }
        String device = PosAccessoryManager.getDefault().getVersion(5);
        if (device == null || !device.contains(".") || !device.contains("_")
                || Integer.parseInt(device.split("_")[1]) <= Integer.parseInt(sdkVersionLimit.split("_")[1])) {
            throw new Exception("It is not allowed to perform this operation on a lower than " + sdkVersionLimit + " version");
        }
    }

    /**
     * Gate of the legacy (non-area) PED interface; every model this build runs on supports it.
     */
    protected void validateW9110() throws Exception {
    }
}
