/*
 * Holds TIME and DATE strings as final fields with getters only; the copy constructor, also used
 * by copy(), is the sole constructor and takes both values from another instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateTimeDetails extends BaseDetails {
    @SerializedName("TIME")
    @Expose
    private final String time;

    @SerializedName("DATE")
    @Expose
    private final String date;

    public DateTimeDetails(DateTimeDetails other){
        super(other);
        this.time = other.time;
        this.date = other.date;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    @Override
    public BaseDetails copy() {
        return new DateTimeDetails(this);
    }
}
