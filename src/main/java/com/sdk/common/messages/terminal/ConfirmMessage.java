/*
 * Confirm message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which reads the source without a null check.
 */
package com.sdk.common.messages.terminal;

public class ConfirmMessage extends TerminalMessage {

    public ConfirmMessage() {

    }

    public ConfirmMessage(ConfirmMessage other) {
        this.commandId = other.commandId;
        this.MAC = other.MAC;
        this.errorCode = other.errorCode;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new ConfirmMessage(this);
    }
}
