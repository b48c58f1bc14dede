// Stand-in for the device's overseas contactless kernel control library. Contactless
// transactions run on the EMV core stand-in here, so this kernel only keeps what it is given.
package com.bw.jni;

import android.content.Intent;

public class KernelFun {
    private static Intent onlineResult;
    private static String secondTapTimeout = "60";

    public static void stopContactlessTrans() {
        onlineResult = null;
    }

    public static void setContactlessOnlineResult(Intent result) {
        onlineResult = result;
    }

    public static void setSecondTapCardTimeOut(String seconds) {
        secondTapTimeout = seconds;
    }
}
