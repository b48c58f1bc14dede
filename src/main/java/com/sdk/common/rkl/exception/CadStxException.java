/*
 * Checked error carrying an ErrorCode whose no-argument constructor uses CAD_MISSED_STX, the same
 * default as CadMissedStxException.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.CadClient;

public class CadStxException extends ErrorCodeException {

    public CadStxException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CadStxException() {
        this(CadClient.CadError.CAD_MISSED_STX);
    }
}
