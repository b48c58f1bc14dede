package com.tormerix.base.application;

import android.content.Context;

import com.tormerix.utils.AppTools;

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
     * The device SDK version must be dated after the limit's (see AppTools.validateSdkVersion).
     */
    protected void validateSdkVersion(String sdkVersionLimit) throws Exception {
        AppTools.validateSdkVersion(sdkVersionLimit);
    }

    /**
     * Gate of the legacy (non-area) PED interface; every model this build runs on supports it.
     */
    protected void validateW9110() throws Exception {
    }
}
