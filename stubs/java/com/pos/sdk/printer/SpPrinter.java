// Part of the stand-in for the device SDK: the printer behind the SP's raw command channel
// (PosAccessoryManager.transmitRawCmd). It takes the frames the print service builds, writes
// the dot rows of each job through PrintOutput (package 1 starts a new job) and answers each
// frame with a status.
package com.pos.sdk.printer;

/**
 * Frame: 02, length of (cmd, pkg, data) in two bytes, cmd, pkg, data, 03, XOR of the bytes from
 * the length to 03. Commands: 0x31 parameters ('A', 2, gray high, gray low), 0x32 dot rows of
 * 48 bytes. Reply: 02 00 04 cmd pkg status1 status2 03 xor, status 00 00 done, FD A7 no paper,
 * FD 01 bad frame or command.
 */
public final class SpPrinter {
    private static PrintOutput.Raster raster;

    private SpPrinter() {
    }

    public static synchronized byte[] execute(byte[] frame) {
        if (frame == null || frame.length < 7 || frame[0] != 0x02) {
            return reply((byte) 0, (byte) 0, 0xFD, 0x01);
        }
        int len = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        if (frame.length != len + 5 || frame[len + 3] != 0x03 || lrc(frame, 1, len + 4) != frame[len + 4]) {
            return reply((byte) 0, (byte) 0, 0xFD, 0x01);
        }
        byte cmd = frame[3];
        byte pkg = frame[4];
        int dataLen = len - 2;
        switch (cmd) {
            case 0x31:
                // The gray level changes how dark the dots burn, which a 1-bit file does not show.
                if (dataLen >= 4 && frame[5] == 'A' && frame[6] == 2) {
                    return reply(cmd, pkg, 0, 0);
                }
                return reply(cmd, pkg, 0xFD, 0x01);
            case 0x32:
                if (!PrintOutput.hasPaper()) {
                    return reply(cmd, pkg, 0xFD, 0xA7);
                }
                if (pkg == 1 || raster == null) {
                    raster = PrintOutput.newJob().raster();
                }
                if (dataLen > 0) {
                    raster.add(frame, 5, dataLen);
                }
                return reply(cmd, pkg, 0, 0);
            default:
                return reply(cmd, pkg, 0xFD, 0x01);
        }
    }

    private static byte[] reply(byte cmd, byte pkg, int status1, int status2) {
        byte[] r = {0x02, 0x00, 0x04, cmd, pkg, (byte) status1, (byte) status2, 0x03, 0};
        r[8] = lrc(r, 1, 8);
        return r;
    }

    private static byte lrc(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }
}
