/*
 * Carries one TID string as a final field with a getter only; the copy constructor, also used by
 * copy(), is the sole constructor and takes the value from another instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TerminalDetails extends BaseDetails {
    @SerializedName("TID")
    @Expose
    private final String tid;

    public TerminalDetails(TerminalDetails other){
        super(other);
        this.tid = other.tid;
    }

    public String getTid() {
        return tid;
    }

    @Override
    public BaseDetails copy() {
        return new TerminalDetails(this);
    }
}
