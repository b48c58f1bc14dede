package com.tormerix.utils;

/**
 * Byte helpers of the MAC calculations.
 */
public class PSAM {
    /** a XOR b, over the length of a. */
    public static byte[] XOR(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    /** Upper-case hex digits of b. */
    public static String bytes2HexString(byte[] b) {
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    public static byte[] hexString2Bytes(String hex) {
        return BCDHelper.StrToBCD(hex);
    }

    /** The bytes of b from start up to, not including, end. */
    public static byte[] subByte(byte[] b, int start, int end) {
        byte[] r = new byte[end - start];
        System.arraycopy(b, start, r, 0, end - start);
        return r;
    }
}
