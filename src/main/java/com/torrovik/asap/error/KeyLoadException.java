/*
 * Checked error that ServerEndpoint.setPrivateKey declares while parsing a private key PEM.
 */
package com.torrovik.asap.error;

public class KeyLoadException extends AsapException {
    public KeyLoadException() {
    }

    public KeyLoadException(String message) {
        super(message);
    }
}
