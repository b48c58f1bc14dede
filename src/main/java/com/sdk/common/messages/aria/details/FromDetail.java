/*
 * A detail that holds one FROM string read from JSON, and copy() makes a new instance carrying the
 * base fields and that string.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FromDetail extends BaseDetails {
    @SerializedName("FROM")
    @Expose
    private String from;

    /**
     * The base fields and from are copied.
     */
    public FromDetail(FromDetail other) {
        super(other);
        this.from = other.from;
    }

    @Override
    public BaseDetails copy() {
        return new FromDetail(this);
    }
}
