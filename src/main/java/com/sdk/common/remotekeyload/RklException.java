/*
 * Exception carrying an ErrorCode, such as an RklError, with an optional message handed to
 * ErrorCodeException.
 */
package com.sdk.common.remotekeyload;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;

public class RklException extends ErrorCodeException {

    public RklException(ErrorCode error, String str) {
        super(error, str);
    }

    public RklException(ErrorCode error) {
        super(error);
    }
}
