/*
 * Maps a terminal message whose JSON keys include AC1, ATC, CVM_RES, TVR, TSI, PINBLOCK, KSN and
 * RC onto String fields, one field per key. Gson fills an instance through the no-argument
 * constructor, and code can build one with the positional constructor. copy() goes through the
 * copy constructor, so the duplicate also carries the inherited commandId, errorCode, MAC and
 * terminalSN. Those four inherited fields are ones the positional constructor never sets.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BeginEmvTransactionMessage extends TerminalMessage {

    @SerializedName("AC1")
    @Expose
    private String AC1;

    @SerializedName("ATC")
    @Expose
    private String ATC;

    @SerializedName("CID1")
    @Expose
    private String CID1;

    @SerializedName("CVM_RES")
    @Expose
    private String CVMRes;

    @SerializedName("IAPPD")
    @Expose
    private String issuerAppData;

    @SerializedName("RND")
    @Expose
    private String RND;

    @SerializedName("TERM_CAPS")
    @Expose
    private String termCaps;

    @SerializedName("TERM_TYPE")
    @Expose
    private String termType;

    @SerializedName("TRX_DATE")
    @Expose
    private String trxDate;

    @SerializedName("TVR")
    @Expose
    private String TVR;

    @SerializedName("TSI")
    @Expose
    private String TSI;

    @SerializedName("T_CNTRY")
    @Expose
    private String termCountry;

    @SerializedName("TRX_TIME")
    @Expose
    private String trxTime;

    /**
     * PINBLOCK is also the key used by EnterPinMessage, so both classes map the same JSON
     * property.
     */
    @SerializedName("PINBLOCK")
    @Expose
    private String pinBlock;

    @SerializedName("KSN")
    @Expose
    private String KSN;

    @SerializedName("KVR")
    @Expose
    private String KVR;

    @SerializedName("CDAR")
    @Expose
    private String CDAR;

    @SerializedName("AMT_OTHER")
    @Expose
    private String amountOther;

    @SerializedName("RC")
    @Expose
    private String respCode;

    /**
     * Gson uses this constructor and then sets fields reflectively, so every field starts null
     * until the JSON supplies it.
     */
    public BeginEmvTransactionMessage () {

    }

    /**
     * Sets only this class's fields and leaves the inherited commandId, errorCode, MAC and
     * terminalSN at their defaults. The parameters take TSI before TVR, the reverse of the field
     * order. Because every argument is a String, a call that swaps them still compiles and stores
     * each value under the wrong key.
     */
    public BeginEmvTransactionMessage (String AC1,
                                       String ATC,
                                       String CID1,
                                       String CVMRes,
                                       String issuerAppData,
                                       String RND,
                                       String termCaps,
                                       String termType,
                                       String trxDate,
                                       String TSI,
                                       String TVR,
                                       String termCountry,
                                       String trxTime,
                                       String pinBlock,
                                       String KSN,
                                       String KVR,
                                       String CDAR,
                                       String amountOther,
                                       String respCode) {
        this.AC1 = AC1;
        this.ATC = ATC;
        this.CID1 = CID1;
        this.CVMRes = CVMRes;
        this.issuerAppData = issuerAppData;
        this.RND = RND;
        this.termCaps = termCaps;
        this.termType = termType;
        this.trxDate = trxDate;
        this.trxTime = trxTime;

        this.TSI = TSI;
        this.TVR = TVR;

        this.termCountry = termCountry;

        this.pinBlock = pinBlock;
        this.KSN = KSN;
        this.KVR = KVR;
        this.CDAR = CDAR;
        this.amountOther = amountOther;
        this.respCode = respCode;

    }

    /**
     * Copies inherited and own fields by reference. Strings are immutable, so later setter calls
     * on either object do not affect the other. Any field added to the class must also be added
     * here, or copy() will silently drop it.
     */
    public BeginEmvTransactionMessage (BeginEmvTransactionMessage msg)
    {
            this.AC1 = msg.AC1;
            this.ATC = msg.ATC;

            this.CID1 = msg.CID1;

            this.commandId = msg.commandId;
            this.CVMRes = msg.CVMRes;
            this.errorCode = msg.errorCode;
            this.issuerAppData = msg.issuerAppData;
            this.MAC = msg.MAC;
            this.RND = msg.RND;
            this.terminalSN = msg.terminalSN;

            this.termCaps = msg.termCaps;
            this.termType = msg.termType;

            this.trxDate = msg.trxDate;

            this.TSI = msg.TSI;
            this.TVR = msg.TVR;

            this.termCountry = msg.termCountry;
            this.trxTime = msg.trxTime;

            this.pinBlock = msg.pinBlock;

            this.KSN = msg.KSN;
            this.KVR = msg.KVR;
            this.CDAR = msg.CDAR;

            this.amountOther = msg.amountOther;

            this.respCode = msg.respCode;
    }

    /**
     * Returns the duplicate typed as TerminalMessage, so callers that need the subtype accessors
     * must cast.
     */
    @Override
    public TerminalMessage copy() {
        return new BeginEmvTransactionMessage(this);
    }

    public String getAC1() {
        return AC1;
    }

    public void setAC1(String AC1) {
        this.AC1 = AC1;
    }

    public String getATC() {
        return ATC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public String getCID1() {
        return CID1;
    }

    public void setCID1(String CID1) {
        this.CID1 = CID1;
    }

    public String getCVMRes() {
        return CVMRes;
    }

    public void setCVMRes(String CVMRes) {
        this.CVMRes = CVMRes;
    }

    /**
     * The accessor pair is named after the JSON key IAPPD rather than the field issuerAppData.
     */
    public String getIAPPD() {
        return issuerAppData;
    }

    public void setIAPPD(String issuerAppData) {
        this.issuerAppData = issuerAppData;
    }

    public String getTrxTime() {
        return trxTime;
    }

    public void setTrxTime(String trxTime) {
        this.trxTime = trxTime;
    }

    public String getRND() {
        return RND;
    }

    public void setRND(String RND) {
        this.RND = RND;
    }

    public String getTermCaps() {
        return termCaps;
    }

    public void setTermCaps(String termCaps) {
        this.termCaps = termCaps;
    }

    public String getTermType() {
        return termType;
    }

    public void setTermType(String termType) {
        this.termType = termType;
    }

    public String getTrxDate() {
        return trxDate;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getTSI() {
        return TSI;
    }

    public void setTSI(String TSI) {
        this.TSI = TSI;
    }

    public String getTVR() {
        return TVR;
    }

    public void setTVR(String TVR) {
        this.TVR = TVR;
    }

    public String getTermCountry() {
        return termCountry;
    }

    public void setTermCountry(String termCountry) {
        this.termCountry = termCountry;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getKSN() {
        return KSN;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }

}
