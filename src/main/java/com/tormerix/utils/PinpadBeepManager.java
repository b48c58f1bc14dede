package com.tormerix.utils;

import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;

/**
 * Key click of the PIN pad: the sound /sdcard/pinpadService/raw/beep.wav (set by
 * PinpadBinder.setPinpadClickBeepAssert), silent while that file is absent.
 */
public class PinpadBeepManager {
    private static final String BEEP_FILE = "/sdcard/pinpadService/raw/beep.wav";
    private static PinpadBeepManager instance;
    private SoundPool soundPool;
    private int soundId = 0;

    public static synchronized PinpadBeepManager getInstance() {
        if (instance == null) {
            instance = new PinpadBeepManager();
        }
        return instance;
    }

    /** Loads the click sound when the file is there. */
    public void InitRadio() {
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        }
        if (new File(BEEP_FILE).exists()) {
            soundId = soundPool.load(BEEP_FILE, 1);
        }
    }

    public void beep() {
        if (soundId == 0 && new File(BEEP_FILE).exists()) {
            InitRadio();
        }
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
