/*
 * Holds a DATA string and a VARIABLE string, both settable, with a no-argument constructor that
 * leaves every field null and a copy constructor that copy() uses.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VariableDataDetails extends BaseDetails {

    @SerializedName("DATA")
    @Expose
    private String data;

    @SerializedName("VARIABLE")
    @Expose
    private String variable;

    public VariableDataDetails(){
    }

    public VariableDataDetails(VariableDataDetails other){
        // other must be non-null: the reads after super(other) would throw on null.
        super(other);

        this.commandId = other.commandId;
        this.data = other.data;
        this.variable = other.variable;
    }

    @Override
    public BaseDetails copy() {
        return new VariableDataDetails(this);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
