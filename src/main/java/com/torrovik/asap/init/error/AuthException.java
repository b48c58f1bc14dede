/*
 * Checked authentication error with an optional message and code zero.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class AuthException extends AsapException {
    public AuthException() {
    }

    public AuthException(String message) {
        super(message);
    }
}
