// Stand-in for the device SDK's contact chip reader: the test card's chip (TestCard).
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

public class PosIccCardReader extends CardSlot {
    PosIccCardReader() {
        super("icc");
    }

    /** Powers the card up; the ATR length, or -1 without a card. */
    public synchronized int reset() {
        if (!cardPresent()) {
            return -1;
        }
        return card.powerUp().length;
    }

    /** Sends one APDU: rsp gets the response data, sw SW1 SW2; 0, or -1 without a card. */
    public synchronized int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
        if (!cardPresent()) {
            return -1;
        }
        return CardSlot.exchange(card, apdu, false, rsp, sw);
    }
}
