package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * The serial device could not be opened.
 */
public class SerialOpenException extends ErrorCodeException {

    public SerialOpenException() {
        super(BaseSerial.SerialErrors.SERIAL_CANNOT_OPEN);
    }
}
