/*
 * Error payload with an ERR_CODE string and a TransactionResponse under ECR, both settable. The
 * copy constructor, used by copy(), takes the TransactionResponse by reference, so a copy and its
 * source refer to one object until setEcr replaces it on either.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.TransactionResponse;

public class ErrorDetails extends BaseDetails {

    @SerializedName("ERR_CODE")
    @Expose
    private String errCode;

    @SerializedName("ECR")
    @Expose
    private TransactionResponse ecr;

    public ErrorDetails(ErrorDetails other){
        super(other);
        this.errCode = other.errCode;
        this.ecr = other.ecr;
    }

    @Override
    public BaseDetails copy() {
        return new ErrorDetails(this);
    }

    public TransactionResponse getEcr() {
        return ecr;
    }

    public void setEcr(TransactionResponse ecr) {
        this.ecr = ecr;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
