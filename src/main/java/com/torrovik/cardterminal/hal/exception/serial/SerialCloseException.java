/*
 * Carries SERIAL_READ_WRITE_ERROR, the same code as read and write failures, so only the class
 * marks a close.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * Closing the serial port failed.
 */
public class SerialCloseException extends ErrorCodeException {

    public SerialCloseException() {
        super(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
