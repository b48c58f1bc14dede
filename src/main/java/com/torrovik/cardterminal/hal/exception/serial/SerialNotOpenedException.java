/*
 * Always carries SERIAL_NOT_OPENED; the no-argument constructor adds no further detail about the
 * port.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * The serial port is not open.
 */
public class SerialNotOpenedException extends ErrorCodeException {

    public SerialNotOpenedException() {
        super(BaseSerial.SerialErrors.SERIAL_NOT_OPENED);
    }
}
