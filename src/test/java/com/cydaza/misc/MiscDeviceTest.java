package com.cydaza.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * C2: GPIO pin states set and read back through MiscDevice (libmiscjni stand-in).
 */
public class MiscDeviceTest {

    @Test
    public void pinStatesRoundTrip() {
        MiscDevice gpio = new MiscDevice("/dev/misc_io", 2);
        MiscDevice other = new MiscDevice("/dev/misc_io", 3);

        assertEquals(0, gpio.setPinHigh(5));
        assertEquals(0, gpio.setPinLow(6));
        assertEquals(1, gpio.getPinState(5));
        assertEquals(0, gpio.getPinState(6));
        // Same pin number on another I/O block is a different pin.
        assertEquals(0, other.getPinState(5));

        assertEquals(0, gpio.setPinState(5, 0));
        assertEquals(0, gpio.getPinState(5));
        assertEquals(0, MiscDevice.setPinState("/dev/misc_io", 3, 5, 1));
        assertEquals(1, other.getPinState(5));
    }
}
