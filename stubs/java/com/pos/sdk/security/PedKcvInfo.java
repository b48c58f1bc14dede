// Stand-in for the device SDK's key check value descriptor.
package com.pos.sdk.security;

/**
 * How a key's check value is asked for or checked: checkMode 0 none, 1 check; checkBuf[0] is the
 * number of check bytes, the bytes follow.
 */
public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo() {
    }

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }
}
