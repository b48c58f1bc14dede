/*
 * Checked error carrying an ErrorCode; the no-argument constructor uses
 * CadClient.CadError.CAD_FRAME_ERROR, the other takes the caller's code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.CadClient;

public class CadFrameException extends ErrorCodeException {

    public CadFrameException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CadFrameException() {
        this(CadClient.CadError.CAD_FRAME_ERROR);
    }
}
