/*
 * Checked exception whose ErrorCode must come from the caller, since it has no default
 * constructor.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;

public class RklErrorException extends ErrorCodeException {

    public RklErrorException(ErrorCode errorCode) {
        super(errorCode);
    }

}
