package com.sdk.common.utils;

/**
 * Bytes read from a conf file: the buffer and how many of its bytes were read.
 */
public class ReadFileBytesResult {

    private byte[] data;
    private long readLength;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }
}
