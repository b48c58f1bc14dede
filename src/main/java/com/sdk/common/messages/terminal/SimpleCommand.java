/*
 * Terminal message with no fields beyond the base four; copy returns a new instance with the same
 * values.
 */
package com.sdk.common.messages.terminal;

public class SimpleCommand extends TerminalMessage {

    public SimpleCommand() {}

    public SimpleCommand(SimpleCommand aOther){
        this.commandId = aOther.commandId;
        this.MAC = aOther.MAC;
        this.errorCode = aOther.errorCode;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new SimpleCommand(this);
    }
}
