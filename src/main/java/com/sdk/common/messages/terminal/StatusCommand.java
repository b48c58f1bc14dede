/*
 * Terminal message made only of the base fields, which copy carries into a new instance so
 * calculateMAC can change the copy's MAC without touching the original.
 */
package com.sdk.common.messages.terminal;

public class StatusCommand extends TerminalMessage {

    public StatusCommand(){}

    public StatusCommand(StatusCommand aOther){
        this.commandId = aOther.commandId;
        this.MAC = aOther.MAC;
        this.errorCode = aOther.errorCode;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new StatusCommand(this);
    }
}
