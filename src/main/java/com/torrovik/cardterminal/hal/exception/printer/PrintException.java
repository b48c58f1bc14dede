/*
 * Unchecked-or-checked as ErrorCodeException defines, carrying any ErrorCode such as a
 * PrinterErrors entry.
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;

/**
 * Printing failed; getErrorCode tells why.
 */
public class PrintException extends ErrorCodeException {

    public PrintException(ErrorCode errorCode) {
        super(errorCode);
    }
}
