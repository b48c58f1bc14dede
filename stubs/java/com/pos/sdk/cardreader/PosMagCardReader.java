// Stand-in for the device SDK's magnetic stripe reader: the test card's swipe (TestCard).
package com.pos.sdk.cardreader;

public class PosMagCardReader extends CardSlot {
    private boolean swiped;

    PosMagCardReader() {
        super("mag");
    }

    @Override
    public synchronized int open() {
        swiped = false;
        return super.open();
    }

    /** A swipe is reported once per open; its tracks stay readable until the reader closes. */
    @Override
    public int detect() {
        synchronized (this) {
            if (cardPresent() && !swiped) {
                swiped = true;
                return 0;
            }
        }
        return emptyPoll();
    }

    /** Track 1, 2 or 3 of the last swipe as ASCII, or null. */
    public synchronized byte[] getTraceData(int track) {
        if (!swiped || !opened) {
            return null;
        }
        return card.track(track);
    }
}
