package com.tormerix.utils;

/**
 * ASCII hex digits to packed BCD bytes and back.
 */
public class BCDASCII {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Packs len ASCII hex digits of ascii from offset two to a byte. An odd count is padded with
     * a 0 nibble: at the front when rightAlign, else at the end.
     */
    public static byte[] fromASCIIToBCD(byte[] ascii, int offset, int len, boolean rightAlign) {
        byte[] out = new byte[(len + 1) / 2];
        fromASCIIToBCD(ascii, offset, len, out, 0, rightAlign);
        return out;
    }

    public static byte[] fromASCIIToBCD(byte[] ascii, int offset, int len, byte[] out, int outOffset, boolean rightAlign) {
        int pad = (rightAlign && (len & 1) != 0) ? 1 : 0;
        if (pad == 1) {
            out[outOffset] = 0;
        }
        for (int i = 0; i < len; i++) {
            int pos = i + pad;
            int nibble = Character.digit(ascii[offset + i], 16) & 0x0F;
            if ((pos & 1) == 0) {
                out[outOffset + pos / 2] = (byte) (nibble << 4);
            } else {
                out[outOffset + pos / 2] |= (byte) nibble;
            }
        }
        return out;
    }

    /**
     * The first len bytes of b as upper-case hex digits.
     */
    public static String bytesToHexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
        }
        return sb.toString();
    }
}
