/*
 * Converts bytes to Base64 text and to hex text.
 */
package com.torrovik.asap.util;

import android.util.Base64;

/**
 * Base64 without line breaks (values are compared as strings) and upper-case hex.
 */
public class Base64Codec {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        // The DEFAULT flag also accepts input that contains line breaks.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encodeHex(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: byte 0xA5 (−91) >> 4 gives −6, and & 0x0F turns that
            // into 10, 'A'; the low nibble gives '5'.
            result[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            result[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(result);
    }
}
