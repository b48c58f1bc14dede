package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FromDetail extends BaseDetails {
    @SerializedName("FROM")
    @Expose
    private String from;

    /**
     * Only the base fields are copied; from stays null in the copy.
     */
    public FromDetail(FromDetail other) {
        super(other);
    }

    @Override
    public BaseDetails copy() {
        return new FromDetail(this);
    }
}
