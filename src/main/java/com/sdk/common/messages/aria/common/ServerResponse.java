/*
 * Holds a server reply as Gson reads it: a success flag, and the commands under the "body" key.
 */
package com.sdk.common.messages.aria.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerResponse {

    @Expose @SerializedName( "success" )
    private boolean success;

    @Expose @SerializedName( "body" )
    private List<AbstractCommand> body;

    private boolean processed = false;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<AbstractCommand> getBody() {
        return body;
    }

    public void setBody( List<AbstractCommand> body) {
        this.body = body;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed( boolean processed ) {
        this.processed = processed;
    }
}
