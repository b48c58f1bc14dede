/*
 * Terminal message with only the base fields.
 */
package com.sdk.common.messages.terminal;

public class CommandAck extends TerminalMessage {

    public CommandAck() {}

    public CommandAck(CommandAck aOther){
        // A null source yields an empty message, whose null errorCode makes hasError return true.
        if(aOther == null) return;
        this.commandId = aOther.commandId;
        this.errorCode = aOther.errorCode;
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new CommandAck(this);
    }
}
