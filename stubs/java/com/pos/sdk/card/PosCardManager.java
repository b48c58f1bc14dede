// Stand-in for the device SDK's card manager: releases the card readers' shared channel. Nothing
// is held open here.
package com.pos.sdk.card;

public class PosCardManager {
    private static PosCardManager instance;

    public static synchronized PosCardManager getDefault() {
        if (instance == null) {
            instance = new PosCardManager();
        }
        return instance;
    }

    public int close() {
        return 0;
    }
}
