/*
 * Error numbers 1 to 7 for the RKL module. code() turns each into a string by adding it to the
 * module value times 1000, so ERROR_SAVE_KEYS with a module value of 9 gives "9007".
 */
package com.sdk.common.remotekeyload;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum RklError implements ErrorCode {
    ERROR_READ_CERT(1),
    ERROR_READ_CA_CERT(2),
    ERROR_VERIFY_CERT(3),
    ERROR_NOT_CONSIST(4),
    ERROR_SAVE_CERT(5),
    ERROR_ROOT_BLACKLIST(6),
    ERROR_SAVE_KEYS(7);

    private final int code;

    private RklError(int code) {
        this.code = code;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_RKL;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        return String.valueOf(this.getModuleCode().getValue() * 1000 + this.getValue());
    }
}
