package com.tormerix.utils;

/**
 * Card data taken from magnetic track 2 (ASCII "PAN=YYMMSSS...", '=' or 'D' as separator).
 */
public class DoCardInfoHelper {

    private static int separator(byte[] track2, int len) {
        for (int i = 0; i < len && i < track2.length; i++) {
            if (track2[i] == '=' || track2[i] == 'D' || track2[i] == 'd') {
                return i;
            }
        }
        return -1;
    }

    private static int start(byte[] track2) {
        return (track2.length > 0 && track2[0] == ';') ? 1 : 0;
    }

    /** The PAN: the digits before the separator. */
    public static String GetCardNumber(byte[] track2, int len) {
        int sep = separator(track2, len);
        if (sep < 0) {
            return null;
        }
        int from = start(track2);
        return new String(track2, from, sep - from);
    }

    /** Expiry date YYMM: the 4 digits after the separator. */
    public static String getMagCardExtDate(byte[] track2) {
        int sep = separator(track2, track2.length);
        if (sep < 0 || sep + 5 > track2.length) {
            return null;
        }
        return new String(track2, sep + 1, 4);
    }

    /** Service code: the 3 digits after the expiry date. */
    public static String getMagCardServerCode(byte[] track2) {
        int sep = separator(track2, track2.length);
        if (sep < 0 || sep + 8 > track2.length) {
            return null;
        }
        return new String(track2, sep + 5, 3);
    }

    /**
     * With mask, the digits between the first 6 and the last 4 become '*'; else the PAN as given.
     */
    public static String formatCardNum(String pan, boolean mask) {
        if (pan == null || !mask || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
