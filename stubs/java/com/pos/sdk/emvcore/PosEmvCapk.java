// Stand-in for the device SDK's certification authority public key record (RSA).
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public byte[] Modul = new byte[248];
    public int ModulLen;
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    /** YYMMDD, BCD. */
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];
}
