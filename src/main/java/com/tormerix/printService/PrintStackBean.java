package com.tormerix.printService;

/**
 * The dot rows of one prepared item (48 bytes a row) and their number.
 */
public class PrintStackBean {
    private final byte[] data;
    private final int line;

    public PrintStackBean(byte[] data) {
        this.data = data;
        this.line = data.length / 48;
    }

    public byte[] getData() {
        return data;
    }

    public int getLine() {
        return line;
    }
}
