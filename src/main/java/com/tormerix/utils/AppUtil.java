package com.tormerix.utils;

import android.os.SystemProperties;

/**
 * TLV parsing and building, system properties and small helpers of the device services.
 */
public class AppUtil {
    private static boolean inTrans = false;

    /**
     * Parses the BER-TLV at offset: {tag, value offset, value length}, or null when the tag or
     * length runs past the data. Tags of two bytes are returned sign-extended.
     */
    public static short[] TLVParse(byte[] data, int offset) {
        int[] info = TLVParse_new(data, offset);
        if (info == null) {
            return null;
        }
        return new short[]{(short) info[0], (short) info[1], (short) info[2]};
    }

    /**
     * As TLVParse, with the tag unsigned: {tag, value offset, value length}, or null.
     */
    public static int[] TLVParse_new(byte[] data, int offset) {
        int i = offset;
        if (data == null || i >= data.length) {
            return null;
        }
        int tag = data[i++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            do {
                if (i >= data.length) {
                    return null;
                }
                tag = (tag << 8) | (data[i] & 0xFF);
            } while ((data[i++] & 0x80) != 0);
        }
        if (i >= data.length) {
            return null;
        }
        int len = data[i++] & 0xFF;
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 3 || i + n > data.length) {
                return null;
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (data[i++] & 0xFF);
            }
        } else if (len == 0x80) {
            return null;
        }
        return new int[]{tag, i, len};
    }

    /**
     * Writes tag, length and valueLen bytes of value from valueOffset into out at outOffset;
     * returns the offset after them.
     */
    public static int TLVAppend(short tag, byte[] value, int valueOffset, byte[] out, int outOffset, int valueLen) {
        int i = outOffset;
        if ((tag & 0xFF00) != 0) {
            out[i++] = (byte) (tag >> 8);
        }
        out[i++] = (byte) tag;
        if (valueLen > 0xFF) {
            out[i++] = (byte) 0x82;
            out[i++] = (byte) (valueLen >> 8);
            out[i++] = (byte) valueLen;
        } else if (valueLen > 0x7F) {
            out[i++] = (byte) 0x81;
            out[i++] = (byte) valueLen;
        } else {
            out[i++] = (byte) valueLen;
        }
        System.arraycopy(value, valueOffset, out, i, valueLen);
        return i + valueLen;
    }

    /** Marks that a card transaction is running. */
    public static void TransStart() {
        inTrans = true;
    }

    /** Marks that no card transaction is running. */
    public static void TransEnd() {
        inTrans = false;
    }

    public static String fillZeroLeft(String str, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(str).toString();
    }

    public static String getProp(String key, String defaultValue) {
        String value = SystemProperties.get(key);
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    public static void setProp(String key, String value) {
        SystemProperties.set(key, value);
    }

    public static byte[] shortToByte2(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * True when the SP version (its first three numbers, e.g. "3.5.4" or "V3.05.04") is below
     * 3.5.6: such an SP takes a 96-byte PIN pad layout. Null or unreadable gives false.
     */
    public static boolean ifSpVersionDown356(String spVersion) {
        if (spVersion == null) {
            return false;
        }
        String[] parts = spVersion.replaceAll("[^0-9.]", "").split("\\.");
        if (parts.length < 3) {
            return false;
        }
        try {
            int[] v = new int[3];
            for (int i = 0; i < 3; i++) {
                v[i] = Integer.parseInt(parts[i]);
            }
            int[] limit = {3, 5, 6};
            for (int i = 0; i < 3; i++) {
                if (v[i] != limit[i]) {
                    return v[i] < limit[i];
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
