/*
 * Terminal message with only the base fields; its copy constructor duplicates them, and a null
 * argument throws NullPointerException.
 */
package com.sdk.common.messages.terminal;

public class ResetCommand extends TerminalMessage {

    public ResetCommand() {}

    public ResetCommand(ResetCommand aOther) {
        this.commandId = aOther.commandId;
        this.MAC = aOther.MAC;
        this.errorCode = aOther.errorCode;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new ResetCommand(this);
    }
}
