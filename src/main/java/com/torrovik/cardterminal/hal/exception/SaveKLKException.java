package com.torrovik.cardterminal.hal.exception;

/**
 * The key loading key could not be stored in the crypto device.
 */
public class SaveKLKException extends Exception {

    public SaveKLKException() {
        super();
    }
}
