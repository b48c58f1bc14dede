/*
 * Abort message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which yields an empty message when given null.
 */
package com.sdk.common.messages.terminal;

public class AbortMessage extends TerminalMessage {

    public AbortMessage() {
    }

    public AbortMessage(AbortMessage other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new AbortMessage(this);
    }
}
