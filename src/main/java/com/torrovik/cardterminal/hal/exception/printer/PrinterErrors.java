package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/**
 * Printer failures (MODULE_PRINTER), from the printer service's error codes -40002, -40003,
 * -40005 and -40006.
 */
public enum PrinterErrors implements ErrorCode {
    NO_PAPER(2),
    OVERHEAT(3),
    OTHER(5),
    LOW_BATTERY(6);

    private final int code;

    PrinterErrors(int code) {
        this.code = code;
    }

    /** The error of a printer service code; codes other than the four known are OTHER. */
    public static PrinterErrors of(int printerCode) {
        for (PrinterErrors error : values()) {
            if (-40000 - error.code == printerCode) {
                return error;
            }
        }
        return OTHER;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_PRINTER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
