/*
 * Carries a receipt number string under RCPT_NO with a setter; copy() returns a new instance
 * through the copy constructor, which copies the number and the base fields.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceiptDetails extends BaseDetails {

    @SerializedName("RCPT_NO")
    @Expose
    private String receiptNo;

    public ReceiptDetails(ReceiptDetails other){
        super(other);
        this.receiptNo = other.receiptNo;
    }

    @Override
    public BaseDetails copy() {
        return new ReceiptDetails(this);
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }
}
