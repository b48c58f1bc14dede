/*
 * Checked error for the exchange step, with an optional message and code zero.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class ExchangeException extends AsapException {
    public ExchangeException() {
    }

    public ExchangeException(String message) {
        super(message);
    }
}
