/*
 * Checked error for responses, with an optional message and code zero.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class ResponseException extends AsapException {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }
}
