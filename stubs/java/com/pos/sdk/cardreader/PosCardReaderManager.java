// Stand-in for the device SDK's card reader manager: hands out one magnetic, contact, contactless
// and M1 reader, each presenting the test card described by TestCard.
package com.pos.sdk.cardreader;

import android.content.Context;

public class PosCardReaderManager {
    private static PosCardReaderManager instance;

    private final PosMagCardReader mag = new PosMagCardReader();
    private final PosIccCardReader icc = new PosIccCardReader();
    private final PosPiccCardReader picc = new PosPiccCardReader();
    private final PosMifareCardReader mifare = new PosMifareCardReader();

    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (instance == null) {
            instance = new PosCardReaderManager();
        }
        return instance;
    }

    public PosMagCardReader getMagCardReader() {
        return mag;
    }

    public PosIccCardReader getIccCardReader() {
        return icc;
    }

    public PosPiccCardReader getPiccCardReader() {
        return picc;
    }

    public PosMifareCardReader getMifareCardReader() {
        return mifare;
    }
}
