/*
 * Uses SERIAL_READ_WRITE_ERROR, shared with write and close failures; catch by class to know it
 * was a read.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * Reading from the serial port failed.
 */
public class SerialDataReadException extends ErrorCodeException {

    public SerialDataReadException() {
        super(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
