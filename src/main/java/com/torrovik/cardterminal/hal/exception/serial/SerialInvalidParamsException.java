/*
 * Always carries SERIAL_INVALID_PARAMS and takes no arguments, so it holds no detail about which
 * parameter was bad.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.ErrorCodeException;

/**
 * Bad port settings or arguments.
 */
public class SerialInvalidParamsException extends ErrorCodeException {

    public SerialInvalidParamsException() {
        super(BaseSerial.SerialErrors.SERIAL_INVALID_PARAMS);
    }
}
