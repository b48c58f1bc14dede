package com.tormerix.utils;

/**
 * Helpers of the CBC and MAC calculations.
 */
public class MacUtil {
    /** A copy of data whose first len bytes are XORed with those of mask. */
    public static byte[] XorBcd(byte[] data, byte[] mask, int len) {
        byte[] r = data.clone();
        for (int i = 0; i < len && i < r.length && i < mask.length; i++) {
            r[i] = (byte) (r[i] ^ mask[i]);
        }
        return r;
    }
}
