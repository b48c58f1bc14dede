// Stand-in for the device's contactless status LED library: the device has no LEDs here, so the
// calls change nothing.
package com.bw.jni;

public class ContactlessLedDisplay {
    /** Field ready for a card. */
    public static void EventNameReadyRead() {
    }

    /** Field not ready. */
    public static void EventNameNoReady() {
    }

    public static void closeAll() {
    }
}
