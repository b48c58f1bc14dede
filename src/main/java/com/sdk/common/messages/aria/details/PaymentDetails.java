/*
 * Payment parameters for a command: amount, currency, EMV transaction type and operation type, all
 * kept as strings under AMT, CURR, EMV_TRX_TYPE and OP_TYPE. Every field has a setter, and copy()
 * builds a new instance through the copy constructor, which copies each of the four strings.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentDetails extends BaseDetails {

    @SerializedName("AMT")
    @Expose
    private String amount;

    @SerializedName("EMV_TRX_TYPE")
    @Expose
    private String emvTrxType;

    @SerializedName("OP_TYPE")
    @Expose
    private String opType;

    @SerializedName("CURR")
    @Expose
    private String currency;

    /**
     * other must be non-null; the amount stays a string, so no parsing or rounding happens here.
     */
    public PaymentDetails(PaymentDetails other){
        super(other);
        this.amount = other.amount;
        this.currency = other.currency;
        this.emvTrxType = other.emvTrxType;
        this.opType = other.opType;
    }

    @Override
    public BaseDetails copy() {
        return new PaymentDetails(this);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() { return currency; }

    public void setCurrency(String currency) { this.currency = currency; }

    public String getEmvTrxType() {
        return emvTrxType;
    }

    public void setEmvTrxType(String emvTrxType) {
        this.emvTrxType = emvTrxType;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
