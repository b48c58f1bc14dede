/*
 * A detail carrying a list of variable assignments (SET_VARS) and a list of action steps
 * (ACTIONS). Both are read from JSON and can be replaced through setters.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.List;

public class SetVarsDetail extends BaseDetails {
    @SerializedName("SET_VARS")
    @Expose
    private List<ActionStep.Variable> setVars;
    @SerializedName("ACTIONS")
    @Expose
    private List<ActionStep> actions;

    public SetVarsDetail(SetVarsDetail other) {
        super(other);
        // Both lists are shared by reference with other, so copy() here is shallow:
        // ActionStep.copy is not applied to the elements.
        setVars = other.setVars;
        actions = other.actions;
    }

    @Override
    public BaseDetails copy() {
        return new SetVarsDetail(this);
    }

    public List<ActionStep.Variable> getSetVars() {
        return setVars;
    }

    public void setSetVars(List<ActionStep.Variable> setVars) {
        this.setVars = setVars;
    }

    public List<ActionStep> getActions() {
        return actions;
    }

    public void setActions(List<ActionStep> actions) {
        this.actions = actions;
    }
}
