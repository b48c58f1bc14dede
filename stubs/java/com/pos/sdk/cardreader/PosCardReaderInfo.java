// Stand-in for the device SDK's card information holder.
package com.pos.sdk.cardreader;

public class PosCardReaderInfo {
    /** Serial number (UID) of the card in the field. */
    public byte[] mSerialNum;
}
