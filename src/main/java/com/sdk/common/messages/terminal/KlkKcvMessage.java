/*
 * Terminal message adding one string sent under KCV_KLK, the same key TerminalStatusMessage uses
 * for its klkKcv field.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KlkKcvMessage extends TerminalMessage {


    @Expose
    @SerializedName("KCV_KLK")
    private String klkKcv;

    public KlkKcvMessage(){

    }

    /**
     * Copies the extra value as well as the base fields, so a MAC computed over the copy includes
     * KCV_KLK.
     */
    public KlkKcvMessage(KlkKcvMessage aOther){
        commandId = aOther.commandId;
        errorCode = aOther.errorCode;
        MAC = aOther.MAC;
        terminalSN = aOther.terminalSN;
        klkKcv = aOther.klkKcv;
    }

    public String getKlkKcv() {
        return klkKcv;
    }

    public void setKlkKcv(String klkKcv) {
        this.klkKcv = klkKcv;
    }

    @Override
    public TerminalMessage copy() {
        return new KlkKcvMessage(this);
    }
}
