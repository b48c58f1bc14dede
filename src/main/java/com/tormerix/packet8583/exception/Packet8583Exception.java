package com.tormerix.packet8583.exception;

/**
 * Raised when an ISO8583 package is not loaded, or cannot be packed or unpacked.
 */
public class Packet8583Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Packet8583Exception(String message) {
        super(message);
    }
}
