/*
 * Maps the terminal message whose JSON keys are CID2, AC2, TVR, TSI, SCRRES and IAPPD onto String
 * fields. Gson builds it through the no-argument constructor, code through the positional one, and
 * copy() through the copy constructor. Only the copy constructor carries over the inherited
 * terminalSN, errorCode, MAC and commandId; the positional constructor leaves them at their
 * defaults.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompleteEmvTransactionMessage extends TerminalMessage {

    @SerializedName("CID2")
    @Expose
    private String CID2;

    @SerializedName("AC2")
    @Expose
    private String AC2;

    /**
     * TVR, TSI and IAPPD use the same keys as BeginEmvTransactionMessage, so these properties
     * deserialize the same way in both classes.
     */
    @SerializedName("TVR")
    @Expose
    private String TVR;

    @SerializedName("TSI")
    @Expose
    private String TSI;

    @SerializedName("SCRRES")
    @Expose
    private String scriptRes;

    @SerializedName("IAPPD")
    @Expose
    private String iappData;

    public CompleteEmvTransactionMessage () {

    }

    /**
     * The parameter order matches the field order. Every argument is a String, so the compiler
     * will not catch misordered values.
     */
    public CompleteEmvTransactionMessage (String CID2,
                                          String AC2,
                                          String TVR,
                                          String TSI,
                                          String scriptRes,
                                          String iappData)
    {
        this.CID2 = CID2;
        this.AC2 = AC2;

        this.TVR = TVR;
        this.TSI = TSI;

        this.scriptRes = scriptRes;
        this.iappData = iappData;
    }

    /**
     * A field added to the class must be copied here, or copy() will drop it.
     */
    public CompleteEmvTransactionMessage (CompleteEmvTransactionMessage msg) {
        this.terminalSN = msg.terminalSN;
        this.errorCode = msg.errorCode;
        this.MAC = msg.MAC;
        this.commandId = msg.commandId;

        this.CID2 = msg.CID2;
        this.AC2 = msg.AC2;

        this.TVR = msg.TVR;
        this.TSI = msg.TSI;

        this.scriptRes = msg.scriptRes;
        this.iappData = msg.iappData;
    }

    @Override
    public TerminalMessage copy() {
        return new CompleteEmvTransactionMessage(this);
    }

    public String getCID2() {
        return CID2;
    }

    public void setCID2(String CID2) {
        this.CID2 = CID2;
    }

    public String getAC2() {
        return AC2;
    }

    public void setAC2(String AC2) {
        this.AC2 = AC2;
    }

    public String getTVR() {
        return TVR;
    }

    public void setTVR(String TVR) {
        this.TVR = TVR;
    }

    public String getTSI() {
        return TSI;
    }

    public void setTSI(String TSI) {
        this.TSI = TSI;
    }

    public String getScriptRes() {
        return scriptRes;
    }

    public void setScriptRes(String scriptRes) {
        this.scriptRes = scriptRes;
    }

    public String getIappData() {
        return iappData;
    }

    public void setIappData(String iappData) {
        this.iappData = iappData;
    }
}
