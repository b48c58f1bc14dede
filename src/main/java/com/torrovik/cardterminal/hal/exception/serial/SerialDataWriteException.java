/*
 * Shares SERIAL_READ_WRITE_ERROR with read and close failures, so the exception class alone
 * identifies a write.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * Writing to the serial port failed.
 */
public class SerialDataWriteException extends ErrorCodeException {

    public SerialDataWriteException() {
        super(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
