// Stand-in for the device's overseas contactless kernel AID parameter record.
package com.bw.jni.entity;

/**
 * Plain record of one contactless AID's parameters as public fields; each array field starts
 * zero-filled at a fixed size, and nothing checks lengths.
 */
public class PiccAid {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte[] Version = new byte[2];
    public byte SelFlag;
    /** Default TDOL / DDOL: length byte, then the DOL. */
    public byte[] tDOL = new byte[256];
    public byte[] dDOL = new byte[256];
    public long FloorLimit;
    public byte FloorLimitCheck;
    public long Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte OnlinePinSpt;
    public byte IfContactlessTransMoneyLimitExist;
    public long ContactlessTransMoneyLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public long ContactlessOfflineTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public long TermDoCvmMoneyLimit;
    public long TermLeastTransLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public long ulECTTLVal;
    public byte useNoCVM;
    public byte[] NoCVM = new byte[1];
    public byte useTC;
    public byte[] Capability = new byte[3];
    public byte useTTQ;
    public byte[] TTQ = new byte[4];
    public byte useDF8B02;
    public byte[] DF8B02 = new byte[4];
    public byte useTMRD;
    public byte[] TMRD = new byte[8];
}
