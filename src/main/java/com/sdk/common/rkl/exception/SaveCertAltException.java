/*
 * Checked error carrying an ErrorCode, defaulting to RklError.ERROR_SAVE_CERT;
 * RklStorage.saveTermCert declares it for terminal certificate saves.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class SaveCertAltException extends ErrorCodeException {

    public SaveCertAltException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SaveCertAltException() {
        this(RklError.ERROR_SAVE_CERT);
    }
}
