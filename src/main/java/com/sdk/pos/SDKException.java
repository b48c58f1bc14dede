/*
 * Carries an SDKErrorCode, either given directly or derived from the type of an underlying
 * exception.
 */
package com.sdk.pos;

import com.torrovik.asap.init.error.ExchangeException;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.KeyLoadException;

public class SDKException extends Exception {

    private final SDKErrorCode code;

    SDKException(SDKErrorCode code){
        this.code = code;
    }
    SDKException(Exception e){
        this(getErrorCodeByException(e));

    }

    public SDKErrorCode getErrorCode() {
        return code;
    }

    /**
     * Types are tested in order and the first match wins; any other exception, including null,
     * maps to UNKNOWN.
     */
    private static SDKErrorCode getErrorCodeByException(Exception e){
        SDKErrorCode code = SDKErrorCode.UNKNOWN;
        if(e instanceof ExchangeException){
            code = SDKErrorCode.OTHER_REQUEST_IN_PROGRESS;
        } else if (e instanceof CertChainException) {
            code = SDKErrorCode.CERT_INCORRECT_CHAIN;
        } else if(e instanceof KeyLoadException){
            code = SDKErrorCode.INCORRECT_KEY;
        }
        return code;
    }
}
