/*
 * Terminal message that adds a single string under the LK_KCV key to the base fields.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkKeyKcvMessage extends TerminalMessage {

    @Expose
    @SerializedName("LK_KCV")
    private String linkKeyKcv;

    public LinkKeyKcvMessage() {

    }

    /**
     * Copies all five fields; calculateMAC serializes this copy, so linkKeyKcv is covered by the
     * MAC. Passing null throws NullPointerException.
     */
    public LinkKeyKcvMessage(LinkKeyKcvMessage aOther){
        this.MAC = aOther.MAC;
        this.terminalSN = aOther.terminalSN;
        this.errorCode = aOther.errorCode;
        this.commandId = aOther.commandId;
        this.linkKeyKcv = aOther.linkKeyKcv;
    }


    @Override
    public TerminalMessage copy() {
        return new LinkKeyKcvMessage(this);
    }

    public String getLinkKeyKcv() {
        return linkKeyKcv;
    }

    public void setLinkKeyKcv(String linkKeyKcv) {
        this.linkKeyKcv = linkKeyKcv;
    }

}
