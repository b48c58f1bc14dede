/*
 * Plays success and error tones through a BeeperBinder: 150 ms for success and 560 ms for error,
 * each with the same other two arguments.
 */
package com.torrovik.cardterminal.hal;

import com.tormerix.services.BeeperBinder;

public class Buzzer implements BaseBuzzer {

    private static final int BEEP_OK_DURATION_MS = 150;
    private static final int BEEP_ERROR_DURATION_MS = 560;

    private BeeperBinder beeper;

    Buzzer(BeeperBinder beeperBinder) {
        this.beeper = beeperBinder;
    }

    @Override
    public void beepError() {
        // Failures are printed and swallowed, so callers never see a beep error.
        try {
            beeper.beep(BEEP_ERROR_DURATION_MS, 100, 1);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void beepSuccess() {
        try {
            beeper.beep(BEEP_OK_DURATION_MS, 100, 1);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }
}
