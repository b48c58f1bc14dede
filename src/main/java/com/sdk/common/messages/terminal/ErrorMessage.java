/*
 * Error message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which yields an empty message when given null.
 */
package com.sdk.common.messages.terminal;

public class ErrorMessage extends TerminalMessage {
    public ErrorMessage() {
    }

    public ErrorMessage(ErrorMessage other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new ErrorMessage(this);
    }
}
