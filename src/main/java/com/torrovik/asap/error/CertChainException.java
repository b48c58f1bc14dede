/*
 * Checked certificate chain error, with separate subclasses for incomplete and incorrect chains.
 */
package com.torrovik.asap.error;

public class CertChainException extends AsapException {
    public CertChainException() {
    }

    public CertChainException(String message) {
        super(message);
    }
}
