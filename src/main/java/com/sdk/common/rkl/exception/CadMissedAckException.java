/*
 * Checked error carrying an ErrorCode; the no-argument constructor uses
 * CadClient.CadError.CAD_MISSED_ACK, the other accepts any code from the caller.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.CadClient;

public class CadMissedAckException extends ErrorCodeException {

    public CadMissedAckException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CadMissedAckException() {
        this(CadClient.CadError.CAD_MISSED_ACK);
    }
}
