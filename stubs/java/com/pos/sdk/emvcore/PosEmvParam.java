// Stand-in for the device SDK's EMV kernel options.
package com.pos.sdk.emvcore;

public class PosEmvParam {
    /** 1: build the candidate list from the PSE first, 0: from the terminal's AID list only. */
    public byte SupportPSESel = 1;
    /** 1: every transaction goes online. */
    public byte ForceOnline;
    /** Terminal transaction qualifiers (9F66) for contactless. */
    public byte[] TransQuali = {0x26, 0x00, 0x00, (byte) 0x80};

    @Override
    public String toString() {
        return "PosEmvParam{SupportPSESel=" + SupportPSESel + ", ForceOnline=" + ForceOnline + "}";
    }
}
