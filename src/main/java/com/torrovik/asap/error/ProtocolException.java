/*
 * Checked protocol error with an optional message and code zero.
 */
package com.torrovik.asap.error;

public class ProtocolException extends AsapException {
    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }
}
