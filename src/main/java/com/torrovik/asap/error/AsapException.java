/*
 * Base checked exception for the library, with an optional integer code; only the int constructor
 * sets it, otherwise it stays zero.
 */
package com.torrovik.asap.error;

public class AsapException extends Exception {
    private int code;

    public AsapException() {
    }
    public AsapException(String message) {
        super(message);
    }
    public AsapException(int errorCode) {
        this.code = errorCode;
    }

    public AsapException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public int getCode() {
        return code;
    }
}
