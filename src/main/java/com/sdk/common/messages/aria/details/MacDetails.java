/*
 * Holds MMAC, SMAC and MPIN strings as final fields with getters only; the copy constructor, also
 * used by copy(), is the sole constructor and takes all three from another instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MacDetails extends BaseDetails {

    @SerializedName("MMAC")
    @Expose
    private final String mmac;

    @SerializedName("SMAC")
    @Expose
    private final String smac;

    @SerializedName("MPIN")
    @Expose
    private final String mpin;

    public MacDetails(MacDetails other){
        super(other);
        this.mmac = other.mmac;
        this.mpin = other.mpin;
        this.smac = other.smac;
    }

    public String getMmac() {
        return mmac;
    }

    public String getMpin() {
        return mpin;
    }

    public String getSmac() {
        return smac;
    }

    @Override
    public BaseDetails copy() {
        return new MacDetails(this);
    }
}
