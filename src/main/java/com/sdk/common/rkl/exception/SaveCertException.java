/*
 * Checked error carrying an ErrorCode, defaulting to RklError.ERROR_SAVE_CERT;
 * RklStorage.saveCadCert declares it for Cad certificate saves.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class SaveCertException extends ErrorCodeException {

    public SaveCertException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SaveCertException() {
        this(RklError.ERROR_SAVE_CERT);
    }
}
