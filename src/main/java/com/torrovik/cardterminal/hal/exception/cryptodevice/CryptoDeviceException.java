package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;

/**
 * Failure of the crypto device. The message is a Translator key (ErrorFormBuilder, CryptoExceptionDialog).
 */
public class CryptoDeviceException extends ErrorCodeException {

    public CryptoDeviceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
