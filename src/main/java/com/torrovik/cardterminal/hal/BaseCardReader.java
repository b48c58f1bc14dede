package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;

/**
 * Magnetic stripe, chip (ICC) and contactless (CTLS) card reader.
 */
public interface BaseCardReader {

    void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException;

    void disable() throws CardReaderException;

    boolean isMagneticStripe();

    boolean isICC();

    boolean isCTLS();

    boolean magneticCardSwiped();

    boolean cardInserted();

    boolean ctlsCardTapped();

    boolean cardInside();

    /**
     * Copies the tracks of the last swipe into info.
     */
    void readMagneticCard(MagneticCardInfo info);

    int resetICC() throws CardReaderException;

    /**
     * Sends the command to the card that was detected and stores the answer in it.
     *
     * @return 0 on success, 1 on failure
     */
    int exchangeAPDU(APDUCommand command);

    void powerOffCard();
}
