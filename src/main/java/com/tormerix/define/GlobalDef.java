package com.tormerix.define;

/**
 * Values shared by the device services.
 */
public class GlobalDef {
    /** PED key types a key may be written from or to. */
    public static final int[] keyTypes = {0, 1, 2, 3, 4, 5, 6};
}
