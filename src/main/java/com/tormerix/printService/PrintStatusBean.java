package com.tormerix.printService;

/**
 * What PrintStack hands the sending thread: status 0 wait, 1 a full package of dot rows, 2 the
 * last rows of the job; data holds the rows (null while waiting).
 */
public class PrintStatusBean {
    private final byte[] data;
    private final int status;

    public PrintStatusBean(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }
}
