package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

/**
 * Only the transaction number and print data are marked optional.
 */
public class ReportResponse extends Response {

    /**
     * Primitive int fields read 0 until set.
     */
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;

    /**
     * This may stay null when field 26 is not set.
     */
    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 39, format = Format.STR)
    private String trxStatus;

    @ASAPField(fieldCode = 65, format = Format.INT)
    private int commandMode; /*This field is the output acknowledge of the report command sent by the
                                client application to the ASAP driver. The allowed values for this field
                                are the same described for the Command Mode tag (065) */

    @ASAPField(fieldCode = 90, format = Format.STR, isMandatory = false)
    private String printData;

    public int getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    /**
     * Returns 0 when field 65 was never set.
     */
    public int getCommandMode() {
        return commandMode;
    }

    public void setCommandMode(int commandMode) {
        this.commandMode = commandMode;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }
}
