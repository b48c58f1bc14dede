package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydaza.tty.PtyPair;
import com.torrovik.cardterminal.hal.BaseSerial.BaudRate;
import com.torrovik.cardterminal.hal.BaseSerial.DataBits;
import com.torrovik.cardterminal.hal.BaseSerial.Parity;
import com.torrovik.cardterminal.hal.BaseSerial.Port;
import com.torrovik.cardterminal.hal.BaseSerial.StopBits;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * H8: the serial port (Serial over TtyDevice) on the RS232 line /dev/ttyUSB1, routed to a
 * pseudo-terminal whose master side plays the device at the other end.
 */
public class SerialTest {

    private static final String ROUTE = "ttyjni.device./dev/ttyUSB1";

    @After
    public void unroute() {
        System.clearProperty(ROUTE);
    }

    @Test
    public void framesGoOutAndComeBackOneByOne() throws Exception {
        try (PtyPair pty = new PtyPair()) {
            System.setProperty(ROUTE, pty.slave);
            Serial serial = new Serial();
            serial.open(BaudRate.BAUD_RATE_115200, DataBits.DATA_BITS_8, Parity.NO, StopBits.STOP_BITS_1, Port.RS232);

            byte[] request = {0x02, 0x00, 0x02, 0x40, 0x05, 0x47};
            serial.write(request);
            assertArrayEquals(request, pty.receive(request.length, 2000));

            // ACK and the start of the response arrive together, the rest of the response
            // later together with the next frame: read(timeout, len) takes only what was asked.
            byte[] response = {0x02, 0x00, 0x03, 0x41, 0x01, 0x00, 0x41};
            byte[] next = {0x02, 0x00, 0x01, 0x15, 0x16};
            pty.send(new byte[]{0x06, 0x02, 0x00, 0x03});
            assertArrayEquals(new byte[]{0x06}, serial.read(500, 1));
            Thread device = new Thread(() -> {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                }
                pty.send(new byte[]{0x41, 0x01, 0x00, 0x41, 0x02, 0x00, 0x01, 0x15, 0x16});
            });
            device.start();
            assertArrayEquals(response, serial.read(1000, response.length));
            device.join();
            assertArrayEquals(next, serial.read(1000, next.length));

            // Nothing more on the line: the read times out.
            try {
                serial.read(150, 1);
                fail("expected a timeout");
            } catch (SerialTimeoutException e) {
                assertEquals("48006", e.getErrorCode().code());
            }
            serial.close();
        }
    }

    @Test
    public void unopenedAndMissingPortsAreReported() throws Exception {
        Serial serial = new Serial();
        try {
            serial.write(new byte[]{1});
            fail("expected a hardware error before open");
        } catch (SerialHardwareException e) {
            assertEquals("48001", e.getErrorCode().code());
        }

        System.setProperty(ROUTE, "/nonexistent/ttyUSB1");
        System.setProperty("ttyjni.device./dev/ttyUSB2", "/nonexistent/ttyUSB2");
        try {
            serial.open(BaudRate.BAUD_RATE_115200, DataBits.DATA_BITS_8, Parity.NO, StopBits.STOP_BITS_1, Port.RS232);
            fail("expected an open error");
        } catch (SerialOpenException e) {
            assertEquals("48002", e.getErrorCode().code());
        } finally {
            System.clearProperty("ttyjni.device./dev/ttyUSB2");
        }
    }
}
