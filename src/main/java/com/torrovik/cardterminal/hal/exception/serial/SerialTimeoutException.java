package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * No (or not enough) data arrived in time.
 */
public class SerialTimeoutException extends ErrorCodeException {

    public SerialTimeoutException() {
        super(BaseSerial.SerialErrors.SERIAL_TIMEOUT);
    }
}
