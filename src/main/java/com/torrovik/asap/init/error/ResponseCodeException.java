/*
 * Thrown by InitExchange when the response tail carries a nonzero error code.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class ResponseCodeException extends AsapException {
    public ResponseCodeException() {
    }

    public ResponseCodeException(String message) {
        super(message);
    }
}
