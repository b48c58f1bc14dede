/*
 * Log request that pairs the fixed operation code 101 (field 25) with a transaction number (field
 * 26). Unlike in the refund and void requests, this transaction number is not marked isMandatory =
 * false.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class LogRequest implements Request {

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 101; //Log

    @ASAPField(fieldCode = 26, format = Format.STR)
    private String trxNumber;

    public LogRequest() {
    }

    public LogRequest(String clientTransNumber) {
        this.trxNumber = clientTransNumber;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public String getTrxNumber() {
        return trxNumber;
    }
}
