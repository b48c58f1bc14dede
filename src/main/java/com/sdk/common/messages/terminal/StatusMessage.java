/*
 * Status message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which yields an empty message when given null.
 */
package com.sdk.common.messages.terminal;

public class StatusMessage extends TerminalMessage {

    public StatusMessage() {

    }

    public StatusMessage(StatusMessage other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new StatusMessage(this);
    }
}
