/*
 * Chain error for incomplete chains; InitExchange also raises it for an empty server PEM.
 */
package com.torrovik.asap.error;

public class IncompleteChainException extends CertChainException {
    public IncompleteChainException() {
    }

    public IncompleteChainException(String message) {
        super(message);
    }
}
