package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * No serial port binder: the port was never opened with a known Port.
 */
public class SerialHardwareException extends ErrorCodeException {

    public SerialHardwareException() {
        super(BaseSerial.SerialErrors.SERIAL_NOT_AVAILABLE);
    }
}
