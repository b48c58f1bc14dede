/*
 * Checked error defaulting to RklError.ERROR_VERIFY_CERT; RklCertChecker throws it when the Cad
 * certificate fails verification under the root key.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class VerifyCertException extends ErrorCodeException {

    public VerifyCertException(ErrorCode errorCode) {
        super(errorCode);
    }

    public VerifyCertException() {
        this(RklError.ERROR_VERIFY_CERT);
    }
}
