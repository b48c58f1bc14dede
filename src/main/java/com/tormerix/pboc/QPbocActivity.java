package com.tormerix.pboc;

import com.pos.sdk.emvcore.PosEmvCoreManager;

/**
 * Contactless (qPBOC) transaction on the card found in the field (card type 260). It runs
 * PbocAppActivity's flow on the contactless reader, so the same messages and reports apply; the
 * first application is taken and the card steps go on without the caller's confirmations.
 */
public class QPbocActivity {
    private static QPbocActivity instance = null;

    public static synchronized QPbocActivity getInstance() {
        if (instance == null) {
            instance = new QPbocActivity();
        }
        return instance;
    }

    void start() {
        PbocAppActivity.getInstance().start(PosEmvCoreManager.SLOT_PICC);
    }
}
