/*
 * Terminal message holding just the base fields, copied field by field.
 */
package com.sdk.common.messages.terminal;

public class CommandResponse extends TerminalMessage {

    public CommandResponse() {}

    public CommandResponse(CommandResponse aOther){
        // Null input leaves every field null instead of throwing NullPointerException.
        if(aOther == null) return;

        this.commandId = aOther.commandId;
        this.errorCode = aOther.errorCode;
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new CommandResponse(this);
    }

}
