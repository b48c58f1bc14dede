/*
 * Mutable holder for a sale result, the widest of these holders with fifteen fields. Alongside
 * amount, currency and operation code it keeps a read type and several text values tied to the
 * card and the host. A caller fills them through the setters and readers get them back unchanged
 * through the getters. There are no checks, conversions or order rules between fields.
 */
package com.sdk.pos.response;

public class SaleResponse extends Response {
    /**
     * Amount is a long; readType, currency and operationCode are ints. All read 0 until set, so an
     * unset readType cannot be told apart from a stored 0.
     */
    private long amount;
    private int currency;
    private int readType;
    private int operationCode;
    /**
     * The eleven String fields start as null and are held as given text. Nothing here parses,
     * trims or validates them.
     */
    private String pan;
    private String respCode;
    private String authCode;
    private String trxStatus;
    private String refNumber;
    private String printData;
    private String merchantId;
    private String extDeviceId;
    private String hostDateTime;
    private String uniqTrxNumber;
    private String extDeviceDateTime;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public int getReadType() {
        return readType;
    }

    public int getOperationCode() {
        return operationCode;
    }

    /**
     * Returns the same String that setPan stored, or null if it was never set.
     */
    public String getPan() {
        return pan;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getPrintData() {
        return printData;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    /**
     * There are two time values, one for the host and one for the external device. Both are plain
     * Strings, so their format is whatever the caller supplied.
     */
    public String getHostDateTime() {
        return hostDateTime;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    /**
     * Accepts any long, including zero and negative values.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    /**
     * Stores the text without any masking or format check.
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    /**
     * Does not relate this value to extDeviceDateTime; each time field is set on its own.
     */
    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    /**
     * Last setter. Fields never set keep their Java defaults of 0 or null.
     */
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

}
