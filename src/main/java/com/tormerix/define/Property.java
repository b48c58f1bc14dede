/*
 * Keeps device capability flags and the SP count in a lazily created singleton. init fills them
 * from system properties through AppUtil.getProp, so readers see the false and 1 defaults until
 * init has run. The beep settings are static and shared by every caller.
 */
package com.tormerix.define;

import android.content.Context;

import com.tormerix.utils.AppUtil;

/**
 * Device features read from system properties at init (all off unless the property says "true"),
 * the SP number and the success-beep settings.
 */
public class Property {
    /**
     * These are static, so setBeepFreq and setBeepTime change them for the whole process, not for
     * one instance.
     */
    public static int BeepFreq = 3000;
    public static int BeepTime = 100;

    private static Property instance = null;

    /**
     * init does not touch ifEmvParamSetBySdk or ifSupportSetContactlessAmtNULL. Both are public
     * and keep whatever a caller assigns.
     */
    public boolean nopci = false;
    public boolean ifForceSupportPinByPass = false;
    public boolean ifEmvParamSetBySdk = false;
    public boolean ifSupportSetContactlessAmtNULL = false;
    public int spNum = 1;

    private boolean getSpNumApiExist = false;
    private boolean printLibExist = false;
    private boolean supportPrintOptimization = false;
    private boolean pinPadEDataMode = false;
    private boolean supportPinPadCancleMode = false;
    private boolean supportOverseaCards = false;
    private boolean supportSetEmvTlv = false;
    private boolean supportSetAidCapability = false;
    private boolean supportSetAidExCapability = false;

    /**
     * Returns the same instance on each call once it exists. Creating it does not call init.
     */
    public static Property getInstance() {
        if (instance == null) {
            instance = new Property();
        }
        return instance;
    }

    public void init(Context context) {
        nopci = flag("ro.pos.nopci");
        ifForceSupportPinByPass = flag("ro.pos.forcepinbypass");
        getSpNumApiExist = flag("ro.pos.spnumapi");
        printLibExist = flag("ro.pos.printlib");
        supportPrintOptimization = flag("ro.pos.printoptimization");
        pinPadEDataMode = flag("ro.pos.pinpadedatamode");
        supportPinPadCancleMode = flag("ro.pos.pinpadcancelmode");
        supportOverseaCards = flag("ro.pos.overseacards");
        supportSetEmvTlv = flag("ro.pos.setemvtlv");
        supportSetAidCapability = flag("ro.pos.setaidcapability");
        supportSetAidExCapability = flag("ro.pos.setaidexcapability");
        try {
            // A value that is not a number, such as "two", falls back to 1. A zero or negative
            // number is kept as parsed.
            spNum = Integer.parseInt(AppUtil.getProp("ro.pos.spnum", "1"));
        } catch (NumberFormatException e) {
            spNum = 1;
        }
    }

    private static boolean flag(String name) {
        // Only the exact lowercase "true" turns a flag on. "TRUE", "1" or a missing property (read
        // as "false") leave it off.
        return "true".equals(AppUtil.getProp(name, "false"));
    }

    public void setBeepFreq(int beepFreq) {
        BeepFreq = beepFreq;
    }

    public void setBeepTime(int beepTime) {
        BeepTime = beepTime;
    }

    public boolean isGetSpNumApiExist() {
        return getSpNumApiExist;
    }

    public boolean isPrintLibExist() {
        return printLibExist;
    }

    public boolean ifSupportPrintOptimization() {
        return supportPrintOptimization;
    }

    public boolean getPinPadEDataMode() {
        return pinPadEDataMode;
    }

    public boolean isIfForceSupportPinByPass() {
        return ifForceSupportPinByPass;
    }

    public boolean ifSupportPinPadCancleMode() {
        return supportPinPadCancleMode;
    }

    public boolean isIfSupportOverseaCards() {
        return supportOverseaCards;
    }

    public boolean ifSupportSetEmvTlv() {
        return supportSetEmvTlv;
    }

    public boolean ifSupportSetAidCapability() {
        return supportSetAidCapability;
    }

    public boolean ifSupportSetAidExCapability() {
        return supportSetAidExCapability;
    }
}
