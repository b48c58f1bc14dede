/*
 * Mutable holder for a reconciliation result. Unlike the other result holders here it has no
 * amount or currency. It keeps one numeric operation code and seven text values, each written by
 * its setter and returned unchanged by its getter. Nothing checks or converts the values, and none
 * is required before another.
 */
package com.sdk.pos.response;

public class ReconciliationResponse extends Response {
    /**
     * The only numeric field, so an unset instance reads 0 here; an unset String field reads null.
     */
    private int operationCode;
    private String respCode;
    private String trxStatus;
    private String printData;
    private String merchantId;
    private String extDeviceId;
    private String uniqTrxNumber;
    private String extDeviceDateTime;

    public int getOperationCode() {
        return operationCode;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getTrxStatus() {
        return trxStatus;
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
     * Returns the stored String as it is, or null if setUniqTrxNumber was never called.
     */
    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    /**
     * Accepts null or empty text without complaint, and a later call replaces the earlier value.
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    /**
     * Like the other setters, this only assigns the field; no text is parsed or validated.
     */
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
}
