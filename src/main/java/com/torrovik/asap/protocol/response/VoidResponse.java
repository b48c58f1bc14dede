/*
 * Holds the fields of a response message as plain mutable properties, each bound by an ASAPField
 * annotation to a numeric field code and a format (INT or STR), with a getter and setter per
 * field. The annotations alone pair each field with its code, not the declaration order: uuid (16)
 * and refNumber (14) are declared after trxStatus (39).
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class VoidResponse extends Response {

    /**
     * amount is a long yet uses Format.INT, the same format as the int fields currency and
     * operationCode.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 15, format = Format.STR)
    private String respCode;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;

    @ASAPField(fieldCode = 26, format = Format.STR)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @ASAPField(fieldCode = 39, format = Format.STR)
    private String trxStatus;

    @ASAPField(fieldCode = 16, format = Format.STR)
    private String uuid;

    @ASAPField(fieldCode = 14, format = Format.STR)
    private String refNumber;

    /**
     * extDeviceDateTime and printData are the only two fields that set isMandatory = false; every
     * other annotation here leaves that attribute unset.
     */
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

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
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

    public String getRefNumber() {
        return refNumber;
    }

    /**
     * Setters store values as given, with no checks on range, length or null.
     */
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

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    /**
     * The uuid accessors are named getUUID and setUUID, breaking the pattern of the other
     * accessors, which repeat the field name with its first letter capitalised.
     */
    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
