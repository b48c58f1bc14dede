/*
 * Carries a single PINBLOCK value in a Gson-mapped terminal message. copy() uses the copy
 * constructor, so the duplicate keeps the inherited commandId, errorCode, MAC and terminalSN as
 * well.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnterPinMessage extends TerminalMessage {

    @SerializedName("PINBLOCK")
    @Expose
    private String pinblock;

    public EnterPinMessage () {

    }

    /**
     * Leaves the inherited fields at their defaults.
     */
    public EnterPinMessage (String pinblock)
    {
        this.pinblock = pinblock;
    }

    public EnterPinMessage (EnterPinMessage msg)
    {
        this.commandId = msg.commandId;
        this.errorCode = msg.errorCode;
        this.MAC = msg.MAC;
        this.terminalSN = msg.terminalSN;

        this.pinblock = msg.pinblock;
    }

    @Override
    public TerminalMessage copy() {
        return new EnterPinMessage(this);
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }
}
