/*
 * References a flow by a FLOW_ID string and a FLOW_HASH string, both of which can be replaced
 * through setters. The copy constructor copies the two strings; since strings are immutable, the
 * copy is independent of the original.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FlowRef {

    @SerializedName("FLOW_ID")
    @Expose
    private String flowId;
    @SerializedName("FLOW_HASH")
    @Expose
    private String flowHash;

    public FlowRef(String flowId, String flowHash) {
        this.flowId = flowId;
        this.flowHash = flowHash;
    }

    public FlowRef(FlowRef other) {
        flowId = other.flowId;
        flowHash= other.flowHash;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }
}
