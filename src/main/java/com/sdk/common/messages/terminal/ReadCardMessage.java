/*
 * Holds card values of a terminal message. Fields annotated with @SerializedName and @Expose map
 * JSON keys such as AID, PAN_MASKED and ENCRYPTED_CARD_DATA. By contrast, pan, encryptedPan,
 * encryptedExpDate, cardHolderName and formattedAmount carry no annotations and are filled through
 * setters. getSetVars turns a chosen subset of these values into RC_-prefixed ActionStep.Variable
 * entries. copy() duplicates every field declared here plus the inherited commandId, errorCode,
 * MAC and terminalSN. There is no positional constructor, so values arrive only by Gson
 * deserialization or setters.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.ArrayList;
import java.util.List;

public class ReadCardMessage extends TerminalMessage {

    @SerializedName("FORM_FACTOR")
    @Expose
    private String formFactor;

    @SerializedName("AID")
    @Expose
    private String AID;
    @SerializedName("AIP")
    @Expose
    private String AIP;

    @SerializedName("APP_LABEL")
    @Expose
    private String appLabel;

    @SerializedName("C_CNTRY")
    @Expose
    private String country;
    @SerializedName("ENCRYPTED_CARD_DATA")
    @Expose
    private String encryptedCardData;
    @SerializedName("ENTRY_MODE")
    @Expose
    private String entryMode;
    @SerializedName("PAN_MASKED")
    @Expose
    private String panMasked;

    @SerializedName("PAN_SN")
    @Expose
    private String panSn;

    @SerializedName("EXP_DATE")
    @Expose
    private String expDate;

    @SerializedName("ATC")
    @Expose
    private String ATC;

    @SerializedName("C_CURR")
    @Expose
    private String currency;

    @SerializedName("APP_PREF_NAME")
    @Expose
    private String appPrefName;

    @SerializedName("ISSUER_CODE_TABLE_INDEX")
    @Expose
    private String issuerCodeTableIndex;

    private String pan;
    private String encryptedPan;
    private String encryptedExpDate;
    private String cardHolderName;

    /**
     * Gson uses this constructor, so every field starts null until JSON or a setter supplies it.
     */
    public ReadCardMessage(){

    }

    /**
     * Copies all nineteen fields declared in this class plus the inherited MAC, terminalSN,
     * errorCode and commandId. The copies are reference copies of immutable Strings. A new field
     * must be added here for copy() to keep it.
     */
    public ReadCardMessage (ReadCardMessage msg)
    {
        this.MAC = msg.MAC;
        this.terminalSN = msg.terminalSN;
        this.errorCode = msg.errorCode;
        this.commandId = msg.commandId;

        this.AID = msg.AID;
        this.AIP = msg.AIP;
        this.appLabel = msg.appLabel;
        this.country = msg.country;
        this.encryptedCardData = msg.encryptedCardData;
        this.entryMode = msg.entryMode;
        this.panMasked = msg.panMasked;
        this.panSn = msg.panSn;
        this.expDate = msg.expDate;
        this.encryptedExpDate = msg.encryptedExpDate;

        this.ATC = msg.ATC;
        this.currency = msg.currency;
        this.formFactor = msg.formFactor;
        this.appPrefName = msg.appPrefName;
        this.issuerCodeTableIndex = msg.issuerCodeTableIndex;

        this.pan = msg.pan;
        this.encryptedPan = msg.encryptedPan;
        this.cardHolderName = msg.cardHolderName;
        this.formattedAmount = msg.formattedAmount;

    }

    public String getFormFactor() {
        return formFactor;
    }

    public void setFormFactor(String formFactor) {
        this.formFactor = formFactor;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getATC() {
        return ATC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getAIP() {
        return AIP;
    }

    public void setAIP(String AIP) {
        this.AIP = AIP;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEncryptedCardData() {
        return encryptedCardData;
    }

    public void setEncryptedCardData(String encryptedCardData) {
        this.encryptedCardData = encryptedCardData;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public String getPanMasked() {
        return panMasked;
    }

    public void setPanMasked(String panMasked) {
        this.panMasked = panMasked;
    }

    public String getPanSn() {
        return panSn;
    }

    public void setPanSn(String panSn) {
        this.panSn = panSn;
    }

    public String getAppPrefName() {
        return appPrefName;
    }

    public void setAppPrefName(String appPrefName) {
        this.appPrefName = appPrefName;
    }

    public String getIssuerCodeTableIndex() {
        return issuerCodeTableIndex;
    }

    public void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setEncryptedPan(String encryptedPan) {
        this.encryptedPan = encryptedPan;
    }

    public String getEncryptedPan() {
        return encryptedPan;
    }
    public String getEncryptedExpDate() {
        return encryptedExpDate;
    }

    public void setEncryptedExpDate(String encryptedexpdate) {
        this.encryptedExpDate = encryptedexpdate;
    }
    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardholdername) {
        this.cardHolderName = cardholdername;
    }


    /**
     * Declared after the accessors, but the copy constructor copies it and getSetVars exports it
     * like the others. It has no JSON annotations.
     */
    private String formattedAmount;

    public String getFormattedAmount() { return formattedAmount; }
    public void setFormattedAmount(String formattedAmount) { this.formattedAmount = formattedAmount; }

    // Collects every non-null card value as a named variable to set.
    public List<ActionStep.Variable> getSetVars()
    {
        // Builds a new list on each call; it is empty, never null, when no exported value is set.
        List<ActionStep.Variable> toSet = new ArrayList<>();

        // Of the serialized fields, only AID, AIP, APP_LABEL, C_CNTRY, ENTRY_MODE, FORM_FACTOR,
        // PAN_MASKED, PAN_SN and EXP_DATE are exported, each prefixed RC_. ATC, C_CURR,
        // APP_PREF_NAME, ISSUER_CODE_TABLE_INDEX and ENCRYPTED_CARD_DATA are not. The order
        // follows these checks: with only AID and pan set, the result is [RC_AID, RC_PAN].
        if (this.getAID() != null)
        {
            toSet.add (new ActionStep.Variable("RC_AID", this.getAID()));
        }

        if (this.getAIP() != null)
        {
            toSet.add (new ActionStep.Variable("RC_AIP", this.getAIP()));
        }

        if (this.getAppLabel() != null)
        {
            toSet.add (new ActionStep.Variable("RC_APP_LABEL", this.getAppLabel()));
        }

        if (this.getCountry() != null)
        {
            toSet.add (new ActionStep.Variable("RC_C_CNTRY", this.getCountry()));
        }

        if (this.getEntryMode() != null)
        {
            toSet.add (new ActionStep.Variable("RC_ENTRY_MODE", this.getEntryMode()));
        }

        if (this.getFormFactor() != null)
        {
            toSet.add (new ActionStep.Variable("RC_FORM_FACTOR", this.getFormFactor()));
        }

        if (this.getPanMasked() != null)
        {
            toSet.add (new ActionStep.Variable("RC_PAN_MASKED", this.getPanMasked()));
        }

        if (this.getPanSn() != null)
        {
            toSet.add (new ActionStep.Variable("RC_PAN_SN", this.getPanSn()));
        }

        if (this.getExpDate() != null)
        {
            toSet.add (new ActionStep.Variable("RC_EXP_DATE", this.getExpDate()));
        }
        // From here on the exported values come from the unannotated fields. They reach the list
        // even though they are not part of the JSON mapping, and their variable names are not
        // taken from any @SerializedName.
        if (this.getPan() != null)
        {
            toSet.add (new ActionStep.Variable("RC_PAN", this.getPan()));
        }
        if (this.getCardHolderName() != null)
        {
            toSet.add (new ActionStep.Variable("RC_CARDHOLDER_NAME", this.getCardHolderName()));
        }

        if (this.getEncryptedPan() != null)
        {
            toSet.add (new ActionStep.Variable("RC_PAN_ENCRYPTED", this.getEncryptedPan()));
        }
        if (this.getEncryptedExpDate() != null)
        {
            toSet.add (new ActionStep.Variable("RC_EXP_DATE_ENCRYPTED", this.getEncryptedExpDate()));
        }

        // Only null is skipped, so an empty formattedAmount still produces an RC_FORMATTED_AMOUNT
        // entry, as does an empty value in any earlier check.
        if (this.getFormattedAmount() !=  null)
        {
            toSet.add (new ActionStep.Variable("RC_FORMATTED_AMOUNT", this.getFormattedAmount()));
        }

        return toSet;
    }

    /**
     * Returns the duplicate typed as TerminalMessage, so callers that need getSetVars or the card
     * accessors must cast.
     */
    @Override
    public TerminalMessage copy() {
        return new ReadCardMessage(this);
    }
}
