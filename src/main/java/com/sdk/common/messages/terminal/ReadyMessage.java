/*
 * Ready message carrying only the inherited fields; copy() clones it via the copy constructor,
 * which reads the source without a null check.
 */
package com.sdk.common.messages.terminal;

public class ReadyMessage extends TerminalMessage {

    public ReadyMessage() {
    }

    public ReadyMessage(ReadyMessage other) {
        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
    }

    @Override
    public TerminalMessage copy() {
        return new ReadyMessage(this);
    }
}
