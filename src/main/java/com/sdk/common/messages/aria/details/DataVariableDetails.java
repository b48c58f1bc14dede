/*
 * Holds a DATA string and a VARIABLE string, both settable; copy() returns a new instance through
 * the copy constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataVariableDetails extends BaseDetails{

    @SerializedName("DATA")
    @Expose
    private String data;

    @SerializedName("VARIABLE")
    @Expose
    private String variable;

    /**
     * Leaves data, variable and the base fields null.
     */
    public DataVariableDetails(){
    }

    public DataVariableDetails(DataVariableDetails other){
        // other must be non-null: the field reads after super(other) would throw on null.
        super(other);

        this.commandId = other.commandId;
        this.data = other.data;
        this.variable = other.variable;
    }

    @Override
    public BaseDetails copy() {
        return new DataVariableDetails(this);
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
