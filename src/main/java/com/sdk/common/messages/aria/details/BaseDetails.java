/*
 * Common base for the details payloads, holding the CMD_ID, TARGET and OP_TIMEOUT strings; each
 * subclass implements copy() through a copy constructor that chains to the one here to copy these
 * three fields.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class BaseDetails {

    @SerializedName("CMD_ID")
    @Expose
    protected String commandId;

    @SerializedName("TARGET")
    @Expose
    private String target;

    @SerializedName("OP_TIMEOUT")
    @Expose
    protected String opTimeout;

    public BaseDetails(){
    }

    public BaseDetails(BaseDetails other){
        // A null source leaves all three base fields null.
        if(other == null)
            return;

        this.commandId = other.commandId;
        this.opTimeout = other.opTimeout;
        this.target = other.target;
    }

    abstract public BaseDetails copy();

    public String getCommandId() {
        return commandId;
    }

    public String getOpTimeout() {
        return opTimeout;
    }

    public String getTarget() {
        return target;
    }
}
