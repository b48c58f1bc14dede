package com.torrovik.cardterminal.hal;

/**
 * One command-response pair exchanged with a card (ISO 7816-4): header CLA INS P1 P2, Lc bytes of
 * dataIn, expected length Le (0 = none, 256 = "00"); the answer lands in dataOut/dataOutLen and the
 * status word in swa/swb.
 */
public class APDUCommand {

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int lc;
    private byte[] dataIn;
    private int le;

    private byte[] dataOut;
    private int dataOutLen;
    private byte swa;
    private byte swb;
    private long executionTime;

    public APDUCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataIn, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.dataIn = dataIn;
        this.lc = dataIn == null ? 0 : dataIn.length;
        this.le = le;
    }

    /**
     * Builds the command bytes: CLA INS P1 P2, then Lc and the data when there is data, then Le.
     * Over the contact interface (T=0) a command with data carries no Le (the answer is fetched
     * with GET RESPONSE by the reader); contactless (T=CL) keeps it.
     */
    public byte[] buildArrayFromCommand(boolean ctls) {
        boolean withLe = le > 0 && (lc == 0 || ctls);
        byte[] command = new byte[4 + (lc > 0 ? 1 + lc : 0) + (withLe ? 1 : 0)];
        int pos = 0;
        command[pos++] = cla;
        command[pos++] = ins;
        command[pos++] = p1;
        command[pos++] = p2;
        if (lc > 0) {
            command[pos++] = (byte) lc;
            System.arraycopy(dataIn, 0, command, pos, lc);
            pos += lc;
        }
        if (withLe) {
            command[pos] = (byte) le;
        }
        return command;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
