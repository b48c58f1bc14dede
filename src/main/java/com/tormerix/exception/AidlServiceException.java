package com.tormerix.exception;

/**
 * Thrown by ServiceManager when a binder is asked for before init or on a device that refuses it.
 */
public class AidlServiceException extends Exception {
    public AidlServiceException(String message) {
        super(message);
    }
}
