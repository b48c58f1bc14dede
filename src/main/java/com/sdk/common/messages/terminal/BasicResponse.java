/*
 * Plain terminal message carrying only the base fields; copy duplicates them so calculateMAC can
 * work on a separate instance.
 */
package com.sdk.common.messages.terminal;

public class BasicResponse extends TerminalMessage {

    public BasicResponse() {}

    public BasicResponse(BasicResponse aOther){
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
        this.errorCode = aOther.errorCode;
        this.commandId = aOther.commandId;
    }

    @Override
    public TerminalMessage copy() {
        return new BasicResponse(this);
    }
}
