package com.cydaza.tty;

import java.io.ByteArrayOutputStream;

/**
 * Test helper: a pseudo-terminal pair whose master side the test drives (native part in
 * src/test/native/ptypair.c). The slave's path is what the code under test opens as its tty.
 */
public final class PtyPair implements AutoCloseable {

    static {
        System.loadLibrary("ptypair");
    }

    private static native int openMaster();

    private static native String slaveName(int fd);

    private static native int write(int fd, byte[] data);

    private static native int read(int fd, byte[] buf, int timeout);

    private static native void close(int fd);

    private final int master;
    public final String slave;

    public PtyPair() {
        master = openMaster();
        if (master < 0) {
            throw new IllegalStateException("no pseudo-terminal");
        }
        slave = slaveName(master);
    }

    /** Sends bytes into the slave's input. */
    public void send(byte[] data) {
        if (write(master, data) != data.length) {
            throw new IllegalStateException("short write");
        }
    }

    /** Collects what the slave side wrote, until length bytes or timeout ms. */
    public byte[] receive(int length, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeout;
        byte[] buf = new byte[length];
        while (out.size() < length) {
            int left = (int) (end - System.currentTimeMillis());
            if (left <= 0) {
                break;
            }
            int n = read(master, buf, left);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        close(master);
    }
}
