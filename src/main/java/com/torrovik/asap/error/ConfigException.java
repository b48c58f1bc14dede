/*
 * Checked configuration error with an optional message; its code stays zero.
 */
package com.torrovik.asap.error;

public class ConfigException extends AsapException {
    public ConfigException() {
    }

    public ConfigException(String message) {
        super(message);
    }
}
