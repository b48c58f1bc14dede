/*
 * Terminal message that adds a list of ActionStep.Variable entries under the SET_VARS key.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.List;

public class SetVarsMessage extends TerminalMessage {

    @Expose
    @SerializedName("SET_VARS")
    private List<ActionStep.Variable> variables;

    public SetVarsMessage() {
    }

    public SetVarsMessage(SetVarsMessage aOther){
        this.commandId = aOther.commandId;
        this.errorCode = aOther.errorCode;
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
        // The list reference is shared, not copied, so changes to its contents show in both
        // messages.
        variables = aOther.variables;
    }

    @Override
    public TerminalMessage copy() {
        return new SetVarsMessage(this);
    }

    /**
     * The JSON key comes from the field annotation, so the accessor names do not affect
     * serialization.
     */
    public List<ActionStep.Variable> getSetVars() {
        return variables;
    }

    public void setVariables(List<ActionStep.Variable> variables) {
        this.variables = variables;
    }
}
