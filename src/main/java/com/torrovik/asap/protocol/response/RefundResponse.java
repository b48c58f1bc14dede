/*
 * Refund reply that combines the refunded amount and currency with response code, operation code,
 * transaction number, device and merchant identifiers, transaction status and a UUID string, all
 * declared without isMandatory = false. Device date-time and print data are optional. It has the
 * same fields as SaleResponse minus host date-time, read type, card number, authorisation code and
 * reference number. The success flag and error reason come from Response.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class RefundResponse extends Response {

    /**
     * amount is a primitive long here, while RefundRequest uses a boxed Long, so an unset value
     * reads as 0 instead of failing on unboxing.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 15, format = Format.STR)
    private String respCode;

    /**
     * Not fixed to 29 as in RefundRequest; it holds whatever value is set, and 0 by default.
     */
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

    /**
     * Field 16 is exposed through getUUID and setUUID at the end of the class.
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

    /**
     * Setters overwrite without validation, so a negative amount or an unknown currency code is
     * stored as given.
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
