/*
 * Carries a PIN entry request's details, which Gson maps to and from JSON under the upper-case
 * keys. It duplicates itself through the copy constructor that copy() uses.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * PIN entry data: the card's PAN, amount, currency, operation type and the form to show. Values
 * are kept as the strings received.
 */
public class EnterPinDetails extends BaseDetails {

    @SerializedName("PAN")
    @Expose
    private final String pan;

    @SerializedName("AMT")
    @Expose
    private final String amount;

    @SerializedName("CURR")
    @Expose
    private final String currency;

    @SerializedName("OP_TYPE")
    @Expose
    private final String opType;

    @SerializedName("FORM_ID")
    @Expose
    private final String formId;

    /**
     * Copies the base fields through super, then this class's five fields. The strings are shared
     * rather than copied, which is enough because String is immutable.
     */
    public EnterPinDetails(EnterPinDetails other) {
        super(other);
        this.pan = other.pan;
        this.amount = other.amount;
        this.currency = other.currency;
        this.opType = other.opType;
        this.formId = other.formId;
    }

    @Override
    public BaseDetails copy() {
        // Building the concrete subclass means a copy made through a BaseDetails reference keeps
        // the PIN fields.
        return new EnterPinDetails(this);
    }

    public String getPan() {
        return pan;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOpType() {
        return opType;
    }

    public String getFormId() {
        return formId;
    }
}
