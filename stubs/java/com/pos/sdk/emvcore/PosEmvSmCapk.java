// Stand-in for the device SDK's certification authority public key record (SM2).
package com.pos.sdk.emvcore;

public class PosEmvSmCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    /** Public key point. */
    public byte[] Px = new byte[32];
    public byte[] Py = new byte[32];
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    /** YYMMDD, BCD. */
    public byte[] ExpDate = new byte[3];
    public byte[] checkSum = new byte[32];
}
