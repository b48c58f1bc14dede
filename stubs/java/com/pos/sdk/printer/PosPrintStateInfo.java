// Stand-in for the device SDK's printer state holder (filled by PosPrinter.getPrintStateInfo).
package com.pos.sdk.printer;

/**
 * State of the printer: 0 idle, 1 last job finished, 2 printing, 3 last job failed.
 */
public class PosPrintStateInfo {
    public int mState;
}
