/*
 * Checked error for malformed data, with an optional message and code zero.
 */
package com.torrovik.asap.error;

public class DataFormatException extends AsapException {
    public DataFormatException() {
    }

    public DataFormatException(String message) {
        super(message);
    }
}
