/*
 * Terminal message carrying a SupplierDetails object under STOPLISTS, the same key
 * TerminalStatusMessage uses for its stop-list summary.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.SupplierDetails;

public class StopListsMessage extends TerminalMessage {

    @Expose
    @SerializedName("STOPLISTS")
    private SupplierDetails stopLists;


    public StopListsMessage() {}

    public StopListsMessage(StopListsMessage aOther){
        // Null input yields a message with every field null.
        if(aOther == null) return;
        this.commandId = aOther.commandId;
        this.errorCode = aOther.errorCode;
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
        // The SupplierDetails instance is shared with the source, not duplicated.
        this.stopLists = aOther.stopLists;
    }

    @Override
    public TerminalMessage copy() {
        return new StopListsMessage(this);
    }

    /**
     * Null when unset; Gson then omits STOPLISTS from the JSON.
     */
    public SupplierDetails getStopLists() {
        return stopLists;
    }

    public void setStopLists(SupplierDetails aStopLists) {
        stopLists = aStopLists;
    }

}
