// Stand-in for the device SDK's EMV application parameter record (one terminal-supported AID).
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    /** Terminal application version number (9F09). */
    public byte[] Version = new byte[2];
    /** 0 partial AID match allowed, 1 exact match. */
    public byte SelFlag;
    /** Default TDOL / DDOL: length byte, then the DOL. */
    public byte[] tDOL = new byte[256];
    public byte[] dDOL = new byte[256];
    public int FloorLimit;
    public byte FloorLimitCheck;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte OnlinePinSpt;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public int TermLeastTransLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    /** Terminal capabilities (9F33) for this AID, used when useTC is 1. */
    public byte useTC;
    public byte[] Capability = new byte[3];
    /** Additional terminal capabilities (9F40) for this AID, used when useATC is 1. */
    public byte useATC;
    public byte[] ExCapability = new byte[5];
}
