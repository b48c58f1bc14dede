package com.tormerix.define;

/**
 * Card media of a transaction (the card types reported on card detection).
 */
public class ConstParam {
    public static final int BUSI_ICC = 259;
    public static final int BUSI_PICC = 260;
}
