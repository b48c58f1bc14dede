// Stand-in for the device SDK's printer description (filled by PosPrinter.getPrinterInfo).
package com.pos.sdk.printer;

/**
 * One printer of the device: type, name, address, dots per line and whether paper is loaded
 * (mHavePaper > 0).
 */
public class PosPrinterInfo {
    public int mType;
    public String mName;
    public String mAddress;
    public int mPixelX;
    public int mHavePaper;

    @Override
    public String toString() {
        return "PosPrinterInfo{type=" + mType + ", name=" + mName + ", address=" + mAddress
                + ", pixelX=" + mPixelX + ", havePaper=" + mHavePaper + "}";
    }
}
