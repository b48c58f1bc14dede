/*
 * Holds a transaction result exchanged as JSON through Gson. Thirteen fields are bound to short
 * upper-case keys such as "RC", "AMT" and "PAN_MASKED". extraData, flagged and extraInfo carry no
 * annotation, so a Gson built to honour only @Expose neither reads nor writes them. Apart from the
 * copy constructor, the class has only getters and setters.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransactionResponse {

    /**
     * Every bound value, amount and host time included, is kept as the raw JSON string; nothing
     * here parses or validates it.
     */
    @Expose
    @SerializedName("CUR")
    private String currency;

    @Expose
    @SerializedName("RC")
    private String responseCode;

    @Expose
    @SerializedName("RC_DESC")
    private String responseDescription;

    @Expose
    @SerializedName("PAN_MASKED")
    private String maskedPan;

    @Expose
    @SerializedName("TRX_CODE")
    private String transactionCode;

    @Expose
    @SerializedName("ENTRY_MODE")
    private String entryMode;

    @Expose
    @SerializedName("AMT")
    private String amount;

    @Expose
    @SerializedName("MID")
    private String merchantId;

    @Expose
    @SerializedName("H_TIME")
    private String hostTime;

    @Expose
    @SerializedName("INVOICE")
    private String invoice;

    @Expose
    @SerializedName("TID")
    private String terminalId;


    @Expose
    @SerializedName("RRN")
    private String retrievalReference;

    @Expose
    @SerializedName("UUID")
    private String uuid;

    /**
     * The next three fields have no JSON binding and are filled only through setters or the copy
     * constructor.
     */
    private String extraData;

    private boolean flagged;

    private String extraInfo;

    /**
     * Copies all sixteen fields, including the three without a JSON binding. The fields are
     * Strings and a boolean, so the copy shares no mutable state with the source. A null argument
     * returns early, leaving every String null and flagged false instead of throwing.
     */
    public TransactionResponse(TransactionResponse another) {
        if (another == null) {
            return;
        }

        this.currency = another.currency;
        this.responseCode = another.responseCode;
        this.responseDescription = another.responseDescription;
        this.maskedPan = another.maskedPan;
        this.transactionCode = another.transactionCode;
        this.entryMode = another.entryMode;
        this.amount = another.amount;
        this.merchantId = another.merchantId;
        this.hostTime = another.hostTime;
        this.invoice = another.invoice;
        this.terminalId = another.terminalId;
        this.extraData = another.extraData;
        this.flagged = another.flagged;
        this.extraInfo = another.extraInfo;
        this.retrievalReference = another.retrievalReference;
        this.uuid = another.uuid;
    }

    public String getCurrency() {
        return currency;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getAmount() {
        return amount;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getHostTime() {
        return hostTime;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * False unless set explicitly or copied from another response, as the primitive defaults to
     * false.
     */
    public boolean isFlagged() {
        return flagged;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setHostTime(String hostTime) {
        this.hostTime = hostTime;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * RRN and UUID accessors follow the other fields but behave the same way: the raw string in
     * and out, possibly null.
     */
    public String getRetrievalReference() {
        return retrievalReference;
    }

    public void setRetrievalReference(String retrievalReference) {
        this.retrievalReference = retrievalReference;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
