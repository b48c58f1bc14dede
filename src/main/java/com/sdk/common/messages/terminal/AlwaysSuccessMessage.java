/*
 * Terminal message with no fields of its own whose hasError always answers false; copy duplicates
 * the four base fields.
 */
package com.sdk.common.messages.terminal;

public class AlwaysSuccessMessage extends TerminalMessage {
    public AlwaysSuccessMessage() {
    }

    public AlwaysSuccessMessage(AlwaysSuccessMessage aOther){
        this.commandId = aOther.commandId;
        this.MAC = aOther.MAC;
        this.errorCode = aOther.errorCode;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new AlwaysSuccessMessage(this);
    }

    @Override
    public boolean hasError() {
        // Ignores errorCode entirely, even when it is null or non-zero.
        return false;
    }
}
