/*
 * Checked error carrying an ErrorCode; its no-argument constructor calls super directly, giving
 * RklError.ERROR_READ_CERT, and RklStorage.loadTermCert declares it.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class ReadCertStateException extends ErrorCodeException {

    public ReadCertStateException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReadCertStateException() {
        super(RklError.ERROR_READ_CERT);
    }
}
