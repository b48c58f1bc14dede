/*
 * Close message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which yields an empty message when given null.
 */
package com.sdk.common.messages.terminal;

public class CloseMessage extends TerminalMessage {

    public CloseMessage() {
    }

    public CloseMessage(CloseMessage other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new CloseMessage(this);
    }
}
