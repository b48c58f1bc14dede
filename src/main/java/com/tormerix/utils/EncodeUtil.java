package com.tormerix.utils;

import java.io.UnsupportedEncodingException;

/**
 * Encodings of ISO8583 field values.
 */
public class EncodeUtil {
    /**
     * Raw bytes as a String of the same length, one char per byte (ISO-8859-1), so the bytes can
     * be had back unchanged.
     */
    public static String binary(byte[] value) throws UnsupportedEncodingException {
        return new String(value, "ISO-8859-1");
    }
}
