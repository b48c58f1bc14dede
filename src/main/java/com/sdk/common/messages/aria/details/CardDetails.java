/*
 * Card and result data for a transaction message: masked and hashed PAN, expiry, codes, error
 * fields and a TransactionResponse under ECR. copy() builds a new instance through the copy
 * constructor, and only the two error fields can be changed after construction.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.TransactionResponse;

public class CardDetails extends BaseDetails {

    @SerializedName("PAN_MASKED")
    @Expose
    private String panMasked;

    @SerializedName("PAN_HASHED")
    @Expose
    private String panHashed;

    @SerializedName("IS_OWN")
    @Expose
    private String isOwn;

    @SerializedName("EXP_DATE")
    @Expose
    private String expDate;

    @SerializedName("RC")
    @Expose
    private String rc;

    @SerializedName("RRN")
    @Expose
    private String rrn;

    @SerializedName("AUTHCODE")
    @Expose
    private String authCode;

    @SerializedName("SILENT")
    @Expose
    private String silent;

    @SerializedName("ERR_CODE")
    @Expose
    private String errCode;

    @SerializedName("ERR_MESSAGE")
    @Expose
    private String errMessage;

    @SerializedName("ERR_STR_CODE")
    @Expose
    private String errStrCode;

    /**
     * Nested response object stored under the ECR key; getEcr returns this object itself, not a
     * copy of it.
     */
    @SerializedName("ECR")
    @Expose
    private TransactionResponse ecr;

    /**
     * Leaves every field null; only errCode and errMessage have setters to fill in afterwards.
     */
    public CardDetails() {
    }

    /**
     * other must be non-null: the base constructor tolerates null, but the field reads below would
     * throw.
     */
    public CardDetails(CardDetails other) {
        super(other);

        this.errCode = other.errCode;
        this.errMessage = other.errMessage;
        this.errStrCode = other.errStrCode;
        this.silent = other.silent;
        this.authCode = other.authCode;
        this.rrn = other.rrn;

        this.panMasked = other.panMasked;
        this.panHashed = other.panHashed;
        this.isOwn = other.isOwn;
        this.expDate = other.expDate;
        this.rc = other.rc;

        // Unlike the string fields, a non-null ecr gets its own TransactionResponse built from
        // other.ecr, so the copy does not share that object.
        this.ecr = other.ecr == null ? null : new TransactionResponse(other.ecr);
    }

    public String getPanMasked() {
        return panMasked;
    }

    public String getPanHashed() {
        return panHashed;
    }

    public String getIsOwn() {
        return isOwn;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getRc() {
        return rc;
    }

    public String getRrn() {
        return rrn;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getSilent() {
        return silent;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public String getErrStrCode() {
        return errStrCode;
    }

    public TransactionResponse getEcr() {
        return ecr;
    }

    /**
     * errCode and errMessage are separate fields on each instance, so overwriting them on a copy
     * leaves the source unchanged.
     */
    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    @Override
    public BaseDetails copy() {
        return new CardDetails(this);
    }
}
