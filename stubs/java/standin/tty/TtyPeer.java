package standin.tty;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the device at the far end of a serial line (e.g. the host on the USB serial
 * gadget /dev/ttyGS0). attach(name) makes a pseudo-terminal pair in the libttyjni stand-in:
 * TtyDevice's open of that name gets the line's tty side, this object drives the other side.
 */
public class TtyPeer implements Closeable {
    static {
        System.loadLibrary("ttyjni");
    }

    private final int fd;

    private TtyPeer(int fd) {
        this.fd = fd;
    }

    public static TtyPeer attach(String devName) throws IOException {
        int fd = nativeAttach(devName);
        if (fd < 0) {
            throw new IOException("cannot attach a line to " + devName);
        }
        return new TtyPeer(fd);
    }

    /** Sends bytes down the line to the device side. */
    public void write(byte[] data) throws IOException {
        if (nativeWrite(fd, data) != data.length) {
            throw new IOException("line write failed");
        }
    }

    /** Bytes the device side sent, up to max, waiting at most timeoutMs; empty when none came. */
    public byte[] read(int max, int timeoutMs) throws IOException {
        byte[] buf = new byte[max];
        int n = nativeRead(fd, buf, timeoutMs);
        if (n < 0) {
            throw new IOException("line read failed");
        }
        return Arrays.copyOf(buf, n);
    }

    @Override
    public void close() {
        nativeDetach(fd);
    }

    private static native int nativeAttach(String devName);

    private static native void nativeDetach(int fd);

    private static native int nativeRead(int fd, byte[] buff, int timeoutMs);

    private static native int nativeWrite(int fd, byte[] buff);
}
