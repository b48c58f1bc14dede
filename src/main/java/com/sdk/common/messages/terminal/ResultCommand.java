/*
 * Terminal message carrying only the inherited command id, error code, MAC and serial number.
 */
package com.sdk.common.messages.terminal;

public class ResultCommand extends TerminalMessage {

    public ResultCommand() {

    }

    public ResultCommand(ResultCommand aOther){
        // A null source gives a message with all fields null.
        if(aOther == null) return;
        this.commandId = aOther.commandId;
        this.errorCode = aOther.errorCode;
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new ResultCommand(this);
    }
}
