// Stand-in for the device SDK's byte-array out-parameter holder.
package com.pos.sdk.utils;

/**
 * Holder the device SDK fills with a result: buffer holds the bytes, len how many are valid.
 */
public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }
}
