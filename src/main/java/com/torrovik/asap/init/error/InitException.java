/*
 * Thrown by InitExchange for null, malformed, mismatched or wrongly signed responses.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class InitException extends AsapException {
    public InitException() {
    }

    public InitException(String message) {
        super(message);
    }
}
