// Stand-in for the device's overseas contactless kernel data library. Contactless transactions
// run on the EMV core stand-in here, so the kernel's data objects are the EMV core's.
package com.bw.jni;

import com.pos.sdk.emvcore.PosEmvCoreManager;

public class KernelApp {
    private static KernelApp instance;

    public static synchronized KernelApp getKernelApp() {
        if (instance == null) {
            instance = new KernelApp();
        }
        return instance;
    }

    public byte[] getTlvDataByte(int tag) {
        return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
    }

    /** The value as its hex digits (an n-format amount reads as its decimal digits), or null. */
    public String getTlvData(int tag) {
        byte[] v = getTlvDataByte(tag);
        if (v == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : v) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
