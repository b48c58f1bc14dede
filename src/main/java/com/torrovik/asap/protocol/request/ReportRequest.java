package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class ReportRequest implements Request {

    /**
     * Every ReportRequest sends the fixed operation code 102.
     */
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 102; //Report

    /**
     * Optional, and null unless the two-argument constructor is used.
     */
    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    /**
     * Primitive, so the no-arg constructor sends command mode 0.
     */
    @ASAPField(fieldCode = 65, format = Format.INT)
    private int commandMode; //determines the kind of report the terminal has to send

    public ReportRequest() {
    }

    public ReportRequest(int commandMode) {
        this.commandMode = commandMode;
    }

    /**
     * @param commandMode defines the kind of report the terminal has to send
     * @param trxNumber a unique transaction number assigned to the transaction
     * by the client application
     */
    public ReportRequest(int commandMode, String trxNumber) {
        // This must be the first statement. It sets commandMode, and only trxNumber is added here.
        this(commandMode);
        this.trxNumber = trxNumber;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public int getCommandMode() {
        return commandMode;
    }
}
