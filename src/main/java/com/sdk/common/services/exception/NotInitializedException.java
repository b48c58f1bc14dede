package com.sdk.common.services.exception;

import com.torrovik.common.ErrorCodeException;
import com.sdk.common.error.code.NetworkErrorCode;

/**
 * Error que indica que se utilizad procedimientos sobre una instancia no inicializada
 *
 */

public class NotInitializedException extends ErrorCodeException {

    /**
     * Always carries NetworkErrorCode.NOT_INITIALIZED, fixed at construction.
     */
    public NotInitializedException() {
        super(NetworkErrorCode.NOT_INITIALIZED);
    }
}
