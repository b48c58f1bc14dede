/*
 * Maps a terminal message whose JSON keys all carry a BOT_ prefix onto String fields. getSetVars
 * turns those fields back into named ActionStep.Variable entries, using the same BOT_ strings as
 * names. Values arrive by Gson deserialization, through the positional constructor or through
 * setters. copy() duplicates them together with the inherited commandId, errorCode, MAC and
 * terminalSN. Because getSetVars skips nulls, the returned list holds only the fields that
 * currently have values.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.ArrayList;
import java.util.List;

public class BeginOfflineTrxMessage extends TerminalMessage {

    @SerializedName("BOT_AC1")
    @Expose
    private String AC1;

    @SerializedName("BOT_ATC")
    @Expose
    private String ATC;

    @SerializedName("BOT_CID1")
    @Expose
    private String CID1;

    @SerializedName("BOT_CVM_RES")
    @Expose
    private String CVMRes;

    @SerializedName("BOT_IAPPD")
    @Expose
    private String issuerAppData;

    @SerializedName("BOT_RND")
    @Expose
    private String RND;

    /**
     * transactionId and rcptNo are not parameters of the positional constructor. They get values
     * only from JSON, from their setters or from a copy.
     */
    @SerializedName("BOT_TR_ID")
    @Expose
    private String transactionId;

    @SerializedName("BOT_RCPT_NO")
    @Expose
    private String rcptNo;

    @SerializedName("BOT_TRX_DATE")
    @Expose
    private String trxDate;

    @SerializedName("BOT_TVR")
    @Expose
    private String TVR;

    @SerializedName("BOT_TSI")
    @Expose
    private String TSI;

    @SerializedName("BOT_AMT_OTHER")
    @Expose
    private String amountOther;

    /**
     * Stored in RC and serialized as BOT_RC, but read and written through getBotRC/setBotRC.
     * getSetVars reads it through those accessors.
     */
    @SerializedName("BOT_RC")
    @Expose
    private String RC;

    public BeginOfflineTrxMessage () {

    }

    /**
     * The parameters take TSI before TVR, opposite to the field order. All arguments are Strings,
     * so a swapped call compiles silently. Inherited fields keep their defaults.
     */
    public BeginOfflineTrxMessage(String AC1,
                                  String ATC,
                                  String CID1,
                                  String CVMRes,
                                  String issuerAppData,
                                  String RND,
                                  String trxDate,
                                  String TSI,
                                  String TVR,
                                  String amountOther,
                                  String RC)
    {
        this.AC1 = AC1;
        this.ATC = ATC;
        this.CID1 = CID1;
        this.CVMRes = CVMRes;
        this.issuerAppData = issuerAppData;
        this.RND = RND;

        this.trxDate = trxDate;

        this.TSI = TSI;
        this.TVR = TVR;

        this.amountOther = amountOther;

        this.RC = RC;
    }

    /**
     * Unlike the positional constructor, this also copies transactionId and rcptNo. A field added
     * to the class must be copied here for copy() to keep it.
     */
    public BeginOfflineTrxMessage (BeginOfflineTrxMessage msg) {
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

        this.transactionId = msg.transactionId;
        this.rcptNo = msg.rcptNo;

        this.trxDate = msg.trxDate;

        this.TSI = msg.TSI;
        this.TVR = msg.TVR;

        this.amountOther = msg.amountOther;

        this.RC = msg.RC;
    }

    @Override
    public TerminalMessage copy() {
        return new BeginOfflineTrxMessage(this);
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

    public String getIssuerAppData() {
        return issuerAppData;
    }

    public void setIssuerAppData(String issuerAppData) {
        this.issuerAppData = issuerAppData;
    }

    public String getRND() {
        return RND;
    }

    public void setRND(String RND) {
        this.RND = RND;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRcptNo() {
        return rcptNo;
    }

    public void setRcptNo(String rcptNo) {
        this.rcptNo = rcptNo;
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

    public String getAmountOther() {
        return amountOther;
    }

    public void setAmountOther(String amountOther) {
        this.amountOther = amountOther;
    }

    public String getBotRC() {
        return this.RC;
    }

    public void setBotRC(String RC) {
        this.RC = RC;
    }

    // Collects every non-null value as a named variable to set.
    public List<ActionStep.Variable> getSetVars()
    {
        // Builds a new list on each call, so a caller can change it without touching the message.
        List<ActionStep.Variable> toSet = new ArrayList<>();

        // Entries are appended in this fixed order, not in field order. For example, with only AC1
        // and RC set the result is [BOT_AC1, BOT_RC]. Only null is skipped, so an empty string is
        // still exported.
        if (this.getAC1() != null)
        {
            // Each variable name repeats the field's @SerializedName string. Changing a JSON key
            // means changing the matching name here as well, or the two will diverge.
            toSet.add (new ActionStep.Variable("BOT_AC1", this.getAC1()));
        }

        if (this.getAmountOther() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_AMT_OTHER", this.getAmountOther()));
        }

        if (this.getATC() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_ATC", this.getATC()));
        }

        if (this.getCID1() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_CID1", this.getCID1()));
        }

        if (this.getCVMRes() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_CVM_RES", this.getCVMRes()));
        }

        if (this.getIssuerAppData() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_IAPPD", this.getIssuerAppData()));
        }

        if (this.getRND() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_RND", this.getRND()));
        }

        if (this.getTrxDate() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_TRX_DATE", this.getTrxDate()));
        }

        if (this.getTSI() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_TSI", this.getTSI()));
        }

        if (this.getTVR() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_TVR", this.getTVR()));
        }

        if (this.getTransactionId() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_TR_ID", this.getTransactionId()));
        }

        if (this.getRcptNo() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_RCPT_NO", this.getRcptNo()));
        }

        if (this.getBotRC() != null)
        {
            toSet.add (new ActionStep.Variable("BOT_RC", this.getBotRC()));
        }

        // The list is empty, never null, when every field is null.
        return toSet;
    }
}
