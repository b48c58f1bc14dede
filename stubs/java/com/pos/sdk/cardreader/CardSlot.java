// Stand-in part shared by the card reader stand-ins: open/close state and the presented test card.
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

abstract class CardSlot {
    /** How long a poll that finds no card takes, as on a device. */
    private static final long EMPTY_POLL_MS = 10;

    private final String iface;
    protected TestCard card;
    protected boolean opened;

    CardSlot(String iface) {
        this.iface = iface;
    }

    /** Opens the reader; the test card is read again, so a changed description takes effect. */
    public synchronized int open() {
        opened = true;
        card = TestCard.load();
        return 0;
    }

    /** -1 when the reader was not open. */
    public synchronized int close() {
        if (!opened) {
            return -1;
        }
        opened = false;
        return 0;
    }

    /** 0 when a card is there, -1 otherwise. */
    public int detect() {
        if (cardPresent()) {
            return 0;
        }
        return emptyPoll();
    }

    protected static int emptyPoll() {
        try {
            Thread.sleep(EMPTY_POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    protected synchronized boolean cardPresent() {
        return opened && card != null && card.presentOn(iface);
    }

    /** Runs the command on the card: data into rsp, the two status bytes into sw. */
    static int exchange(TestCard card, byte[] apdu, boolean contactless, PosByteArray rsp, PosByteArray sw) {
        byte[] r = card.process(apdu, contactless);
        rsp.buffer = Arrays.copyOf(r, r.length - 2);
        rsp.len = r.length - 2;
        sw.buffer = Arrays.copyOfRange(r, r.length - 2, r.length);
        sw.len = 2;
        return 0;
    }
}
