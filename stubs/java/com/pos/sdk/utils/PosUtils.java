// Stand-in for the device SDK's byte helpers.
package com.pos.sdk.utils;

/**
 * Byte helpers of the device SDK.
 */
public class PosUtils {
    /** Upper-case hex digits of b ("" for null). */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
