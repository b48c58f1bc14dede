// Stand-in for the device SDK's M1 (MIFARE) reader: the test card's serial number (TestCard).
package com.pos.sdk.cardreader;

public class PosMifareCardReader extends CardSlot {
    PosMifareCardReader() {
        super("m1");
    }

    public synchronized PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderInfo info = new PosCardReaderInfo();
        if (cardPresent()) {
            info.mSerialNum = card.m1Serial();
        }
        return info;
    }
}
