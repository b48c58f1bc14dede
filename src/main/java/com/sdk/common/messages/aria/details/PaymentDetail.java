/*
 * A read-only payment detail holding card-entry options (CTLS, DK, MANUAL_ENTRY, MAGSTRIPE, ICC),
 * the EMV transaction type, amounts, currency and a form id, all as strings under the JSON names
 * shown. Every field is final and has no setter, and the only constructor copies another instance.
 * Values therefore enter only through JSON deserialization or by copying an instance that already
 * has them.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentDetail extends BaseDetails {
    @SerializedName("CTLS")
    @Expose
    private final String ctls;
    @SerializedName("DK")
    @Expose
    private final String dk;
    @SerializedName("MANUAL_ENTRY")
    @Expose
    private final String manualEntry;
    @SerializedName("MAGSTRIPE")
    @Expose
    private final String magstripe;
    @SerializedName("ICC")
    @Expose
    private final String icc;
    @SerializedName("EMV_TRX_TYPE")
    @Expose
    private final String emvTrxType;
    /**
     * The amounts are kept as strings, so this class applies no number parsing, format or
     * rounding; callers handle those.
     */
    @SerializedName("AMT")
    @Expose
    private final String amount;
    @SerializedName("AMT_OTHER")
    @Expose
    private final String amountOther;
    @SerializedName("CURR")
    @Expose
    private final String currency;
    @SerializedName("FORM_ID")
    @Expose
    private final String formId;

    /**
     * Every field is final, so each one must be assigned here; adding a field without a line in
     * this constructor would fail to compile.
     */
    public PaymentDetail(PaymentDetail other) {
        super(other);
        amount = other.amount;
        amountOther = other.amountOther;
        ctls = other.ctls;
        currency = other.currency;
        dk = other.dk;
        emvTrxType = other.emvTrxType;
        icc = other.icc;
        magstripe = other.magstripe;
        manualEntry = other.manualEntry;
        formId = other.formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public String getCtls() {
        return ctls;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDk() {
        return dk;
    }

    public String getEmvTrxType() {
        return emvTrxType;
    }

    public String getIcc() {
        return icc;
    }

    public String getMagstripe() {
        return magstripe;
    }

    public String getManualEntry() {
        return manualEntry;
    }

    @Override
    public BaseDetails copy() {
        return new PaymentDetail(this);
    }
}
