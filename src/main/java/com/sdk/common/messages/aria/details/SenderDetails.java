/*
 * Carries one FROM string as a final field with a getter only; the copy constructor, also used by
 * copy(), is the sole constructor and takes it from another instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SenderDetails extends BaseDetails{
    @SerializedName("FROM")
    @Expose
    private final String from;

    public SenderDetails(SenderDetails other){
        super(other);
        this.from = other.from;
    }

    @Override
    public BaseDetails copy() {
        return new SenderDetails(this);
    }

    public String getFrom() {
        return from;
    }

}
