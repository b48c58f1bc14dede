// Stand-in for the device SDK's contactless reader: the test card in the field (TestCard).
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

public class PosPiccCardReader extends CardSlot {
    PosPiccCardReader() {
        super("picc");
    }

    @Override
    public synchronized int open() {
        int ret = super.open();
        card.powerUp();
        return ret;
    }

    /** Sends one APDU: rsp gets the response data, sw SW1 SW2; 0, or -1 without a card. */
    public synchronized int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
        if (!cardPresent()) {
            return -1;
        }
        return CardSlot.exchange(card, apdu, true, rsp, sw);
    }

    /** Waits for the card to leave the field: nothing to wait for here. */
    public int removeCard() {
        return 0;
    }
}
