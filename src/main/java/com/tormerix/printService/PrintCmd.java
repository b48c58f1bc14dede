package com.tormerix.printService;

/**
 * Frames of the SP's print commands: 02, length of (cmd, package, data) in two bytes (high
 * first), cmd, package number, data, 03, then the XOR of every byte from the length to the 03.
 * The SP answers with the same framing, status in bytes 5 and 6 (00 00 done).
 */
public class PrintCmd {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /** A frame of print data (cmd 0x32: dot rows of 48 bytes). */
    public static byte[] getCmd(byte cmd, byte[] data, byte pkg) {
        return frame(cmd, data, pkg);
    }

    /** A frame setting a printer parameter (cmd 0x31: 'A', 2, gray high, gray low). */
    public static byte[] getCmdGray(byte cmd, byte[] param, byte pkg) {
        return frame(cmd, param, pkg);
    }

    private static byte[] frame(byte cmd, byte[] data, byte pkg) {
        int dataLen = data == null ? 0 : data.length;
        int len = dataLen + 2;
        byte[] out = new byte[len + 5];
        out[0] = STX;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = cmd;
        out[4] = pkg;
        if (dataLen > 0) {
            System.arraycopy(data, 0, out, 5, dataLen);
        }
        out[len + 3] = ETX;
        byte lrc = 0;
        for (int i = 1; i < len + 4; i++) {
            lrc ^= out[i];
        }
        out[len + 4] = lrc;
        return out;
    }
}
