/*
 * Checked error carrying an ErrorCode, defaulting to RklError.ERROR_READ_CA_CERT;
 * RklStorage.loadRootCert declares it for root read failures.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class ReadCaCertException extends ErrorCodeException {

    public ReadCaCertException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReadCaCertException() {
        this(RklError.ERROR_READ_CA_CERT);
    }
}
