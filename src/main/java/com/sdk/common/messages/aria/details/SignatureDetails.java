/*
 * Holds a SIGNATURE string and a KLK key string, both final, plus a settable extra string.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignatureDetails  extends BaseDetails {

    @SerializedName("SIGNATURE")
    @Expose
    private final String signature;

    @SerializedName("KLK")
    @Expose
    private final String key;

    private String extra;


    public SignatureDetails(SignatureDetails other){
        super(other);
        this.key = other.key;
        this.signature = other.signature;
    }

    public String getKey() {
        return key;
    }

    public String getSignature() {
        return signature;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public BaseDetails copy() {
        return new SignatureDetails(this);
    }
}
