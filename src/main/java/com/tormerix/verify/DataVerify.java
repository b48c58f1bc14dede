package com.tormerix.verify;

/**
 * Usage hooks called before scanning, printing and card reading. They record nothing and let
 * every operation go on.
 */
public class DataVerify {
    private static DataVerify instance = null;

    public static DataVerify getInstance() {
        if (instance == null) {
            instance = new DataVerify();
        }
        return instance;
    }

    public void init() {
    }

    public void verifyScan() {
    }

    public void verifyPrint(int height) {
    }

    public void verifyIcc() {
    }

    public void verifyMag() {
    }

    public void verifyPicc() {
    }
}
