/*
 * Drives four contactless indicator LEDs through an LEDBinder by mapping each LED_TYPE to one
 * hardware bit value. The enum overload converts its arguments to ints and delegates to the int
 * version. That version turns the chosen LED on for any colour other than off.
 */
package com.torrovik.cardterminal.hal;

import com.tormerix.services.LEDBinder;

/**
 * Controls the contactless LEDs
 * 
 *
 */
public class LED implements BaseLED {

	private LEDBinder ledDevice;

	/**
	 * These are the bit values passed to enableLedIndex; CTLS_1 to CTLS_4 map to blue, red, green
	 * and yellow in that order.
	 */
	public static final int LED_BLUE = 0x10;
	public static final int LED_RED = 0x80;
	public static final int LED_GREEN = 0x20;
	public static final int LED_YELLOW = 0x40;

	public LED(LEDBinder ledDevice) {
		this.ledDevice = ledDevice;
	}

	@Override
	public void controlLED(int ledType, int ledColor) {
		// Colour only decides on or off; ledType fixes which LED changes, and an unknown ledType
		// does nothing.
		boolean isOn = ledColor != LED_COLOR.LED_OFF.getValue();
        try {
            if (ledType == LED_TYPE.LED_CTLS_1.getValue()) {
                ledDevice.enableLedIndex(LED_BLUE, isOn);
            } else if (ledType == LED_TYPE.LED_CTLS_2.getValue()) {
                ledDevice.enableLedIndex(LED_RED, isOn);
            } else if (ledType == LED_TYPE.LED_CTLS_3.getValue()) {
                ledDevice.enableLedIndex(LED_GREEN, isOn);
            } else if (ledType == LED_TYPE.LED_CTLS_4.getValue()) {
                ledDevice.enableLedIndex(LED_YELLOW, isOn);
            }
        } catch (Exception e) {
            // Binder errors are printed, not rethrown, so callers never see a failure.
            e.printStackTrace();
        }
	}

	@Override
	public void controlLED(BaseLED.LED_TYPE ledType, BaseLED.LED_COLOR ledColour) {
        controlLED(ledType.getValue(), ledColour.getValue());
	}

	@Override
	public boolean hasLED() {
		return true;
	}
}
