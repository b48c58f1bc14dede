/*
 * Checked error that can also wrap an underlying cause through its two-argument constructor; its
 * code stays zero.
 */
package com.torrovik.asap.error;

public class ChainedException extends AsapException {
    public ChainedException() {
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
