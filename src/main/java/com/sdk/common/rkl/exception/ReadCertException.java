/*
 * Checked error carrying an ErrorCode, defaulting to RklError.ERROR_READ_CERT;
 * RklStorage.loadCadCert declares it for Cad read failures.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class ReadCertException extends ErrorCodeException {

    public ReadCertException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReadCertException() {
        this(RklError.ERROR_READ_CERT);
    }
}
