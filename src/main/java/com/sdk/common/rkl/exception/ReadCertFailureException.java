/*
 * Checked error carrying an ErrorCode with the same ERROR_READ_CERT default as ReadCertException,
 * but a separate type that catch blocks can tell apart.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class ReadCertFailureException extends ErrorCodeException {

    public ReadCertFailureException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReadCertFailureException() {
        this(RklError.ERROR_READ_CERT);
    }
}
