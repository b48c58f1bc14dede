/*
 * Checked error defaulting to RklError.ERROR_VERIFY_CERT; RklCertChecker throws it when the
 * terminal certificate fails verification under the Cad key.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class VerifyCertFailedException extends ErrorCodeException {

    public VerifyCertFailedException(ErrorCode errorCode) {
        super(errorCode);
    }

    public VerifyCertFailedException() {
        this(RklError.ERROR_VERIFY_CERT);
    }
}
