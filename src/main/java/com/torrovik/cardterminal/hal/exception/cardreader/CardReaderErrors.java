/*
 * Card reader error codes under MODULE_CARD_READER: values 1 to 4 for contactless, 5 to 9 for
 * chip, 10 to 13 for magnetic.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum CardReaderErrors implements ErrorCode {
    CTLS_ALREADY_OPENED(1),
    CTLS_CANNOT_OPEN(2),
    CTLS_NOT_OPENED(3),
    CTLS_CANNOT_CLOSE(4),
    ICC_ALREADY_OPENED(5),
    ICC_CANNOT_OPEN(6),
    ICC_NOT_OPENED(7),
    ICC_CANNOT_CLOSE(8),
    ICC_CANNOT_RESET(9),
    MAG_ALREADY_OPENED(10),
    MAG_CANNOT_OPEN(11),
    MAG_NOT_OPENED(12),
    MAG_CANNOT_CLOSE(13);

    private final int code;

    CardReaderErrors(int code) {
        this.code = code;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_CARD_READER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // The code string is the module value times 1000 plus the entry's value; a module value of
        // 3 would make ICC_CANNOT_RESET "3009".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
