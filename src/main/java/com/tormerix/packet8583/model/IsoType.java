package com.tormerix.packet8583.model;

/**
 * Field types of the ISO8583 configuration (the "type" attribute of a field).
 * Digits (NUMERIC, *_NUMERIC, *TRACK) go on the wire as BCD, text and bytes as they are.
 * LL and LLL types carry a BCD length prefix of 1 or 2 bytes: digits for BCD types, bytes
 * for the others.
 */
public enum IsoType {
    /** Fixed number of digits. */
    NUMERIC,
    /** Fixed number of text bytes. */
    ALPHA,
    /** Fixed number of bytes. */
    BINARY,
    LLVAR,
    LLLVAR,
    LLVAR_NUMERIC,
    LLLVAR_NUMERIC,
    LLBINARY,
    LLLBINARY,
    /** Track data: digits and '=' (the separator is the nibble D on the wire). */
    LLTRACK,
    LLLTRACK;

    /** Digits of the length prefix: 0 for the fixed types. */
    public int prefixDigits() {
        switch (this) {
            case LLVAR:
            case LLVAR_NUMERIC:
            case LLBINARY:
            case LLTRACK:
                return 2;
            case LLLVAR:
            case LLLVAR_NUMERIC:
            case LLLBINARY:
            case LLLTRACK:
                return 3;
            default:
                return 0;
        }
    }

    public boolean isVariable() {
        return prefixDigits() > 0;
    }

    /** True when the value is packed two digits to a byte and its length counts digits. */
    public boolean isBcd() {
        return this == NUMERIC || this == LLVAR_NUMERIC || this == LLLVAR_NUMERIC
                || this == LLTRACK || this == LLLTRACK;
    }

    public boolean isBinary() {
        return this == BINARY || this == LLBINARY || this == LLLBINARY;
    }

    /** Charset between a value and its bytes: one char per byte for binary types, GBK for text. */
    public String charset() {
        return isBinary() ? "ISO-8859-1" : "GBK";
    }
}
