package com.sdk.common.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;

/**
 * Both constructors only forward to ErrorCodeException, so the code and message handling are
 * entirely those of the parent class.
 */
public class SdkException extends ErrorCodeException {

    /**
     * Constructs a new SdkException with the specified error code.
     *
     * @param errCode the specific error code associated with this exception.
     */
    public SdkException(ErrorCode errCode) {
        super(errCode);
    }

    /**
     * Constructs a new SdkException with the specified error code and detail message.
     *
     * @param errCode        the specific error code associated with this exception.
     * @param detailMessage  the detail message providing additional information about the exception.
     */
    public SdkException(ErrorCode errCode, String detailMessage) {
        super(errCode, detailMessage);
    }
}
