package com.tormerix.utils;

/**
 * Hex text of bytes for logs.
 */
public class StringUtil {
    public static String toHexString(byte[] b) {
        return toHexString(b, false);
    }

    /**
     * Upper-case hex digits, with a space between bytes when spaced.
     */
    public static String toHexString(byte[] b, boolean spaced) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
