/*
 * Card reader failure whose constructor accepts only a CardReaderErrors value, not any ErrorCode.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.ErrorCodeException;

public class CardReaderException extends ErrorCodeException {

    public CardReaderException(CardReaderErrors error) {
        super(error);
    }
}
