package com.cydaza.tty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * C1: bytes through TtyDevice (libttyjni stand-in) over a pseudo-terminal pair.
 */
public class TtyDeviceTest {

    @Test
    public void bytesGoBothWaysThroughThePty() throws Exception {
        try (PtyPair pty = new PtyPair()) {
            TtyDevice tty = new TtyDevice(pty.slave);
            int fd = tty.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY);
            assertTrue(fd > 0);
            assertEquals(0, tty.ttyInit(TtyDevice.TTY_B115200));

            // Nothing sent yet: a non-blocking read finds nothing, select times out.
            byte[] buff = new byte[64];
            assertEquals(0, tty.ttyRead(buff));
            assertEquals(0, tty.ttySelectTimeout(fd, 50));

            byte[] out = {0x02, 0x00, 0x03, 0x0A, 0x0D, (byte) 0xFF, 0x11};
            assertEquals(out.length, tty.ttyWrite(out));
            assertArrayEquals(out, pty.receive(out.length, 2000));

            byte[] in = {0x06, 0x13, 0x7F, 0x00, (byte) 0x80};
            pty.send(in);
            assertEquals(1, tty.ttySelectTimeout(fd, 2000));
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + 2000;
            while (got.size() < in.length && System.currentTimeMillis() < end) {
                int n = tty.ttyRead(buff, 2, buff.length - 2);
                if (n > 0) {
                    got.write(buff, 2, n);
                }
            }
            assertArrayEquals(in, got.toByteArray());

            assertEquals(0, tty.ttyClose());
            assertEquals(-1, tty.getFd());
        }
    }

    @Test
    public void missingDeviceIsRefused() throws Exception {
        TtyDevice missing = new TtyDevice("/nonexistent/ttyUSB9");
        assertEquals(-1, missing.ttyOpen());
        assertEquals(-1, missing.ttyClose());
    }
}
