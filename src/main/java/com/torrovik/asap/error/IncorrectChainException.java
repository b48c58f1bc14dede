/*
 * Chain error for a chain that is present but does not validate.
 */
package com.torrovik.asap.error;

public class IncorrectChainException extends CertChainException {
    public IncorrectChainException() {
    }

    public IncorrectChainException(String message) {
        super(message);
    }
}
