/*
 * Pairs a string-to-string DATA map with a list of ACTIONS steps. copy() goes through the copy
 * constructor, which copies only the references, so the copy and its source share the same map and
 * list objects; the setters replace those references rather than editing them.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.List;
import java.util.Map;

public class DataActionsDetails extends BaseDetails{

    @SerializedName("DATA")
    @Expose
    private  Map<String, String> data;

    @SerializedName("ACTIONS")
    @Expose
    private List<ActionStep> actions;

    public DataActionsDetails(DataActionsDetails other){
        super(other);
        this.data = other.data;
        this.actions = other.actions;
    }

    @Override
    public BaseDetails copy() {
        return new DataActionsDetails(this);
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<ActionStep> getActions() {
        return actions;
    }

    public void setActions(List<ActionStep> actions) {
        this.actions = actions;
    }
}
