/*
 * Checked error carrying an ErrorCode, defaulting to RklError.ERROR_SAVE_CERT;
 * RklStorage.saveRootCert declares it, passed on by RklCertChecker.saveCert.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class SaveCertFailureException extends ErrorCodeException {

    public SaveCertFailureException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SaveCertFailureException() {
        this(RklError.ERROR_SAVE_CERT);
    }
}
