/*
 * Cancel message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which needs a non-null source.
 */
package com.sdk.common.messages.terminal;

public class CancelMessage extends TerminalMessage {

    public CancelMessage() {
    }

    public CancelMessage(CancelMessage other) {
        commandId = other.commandId;
        errorCode = other.errorCode;
        MAC = other.MAC;
        terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new CancelMessage(this);
    }
}
