/*
 * Balance reply that holds amount, currency, response code, operation code, transaction status and
 * a UUID string (field 16), all declared without isMandatory = false. Device date-time (field 21)
 * and print data (field 90) are optional. The success flag and error reason come from the
 * superclass Response. Every value is stored and returned unchanged by plain accessors, with no
 * validation.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class BalanceResponse extends Response {

    /**
     * Primitive fields default to 0 until set, so an unset amount or currency reads as 0 rather
     * than null.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 15, format = Format.STR)
    private String respCode;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;

    @ASAPField(fieldCode = 39, format = Format.STR)
    private String trxStatus;

    /**
     * Field 16 is read and written through getUUID and setUUID below, not through getUuid and
     * setUuid.
     */
    @ASAPField(fieldCode = 16, format = Format.STR)
    private String uuid;



    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.STR, isMandatory = false)
    private String printData;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getPrintData() {
        return printData;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }


    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
