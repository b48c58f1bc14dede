/*
 * Reconciliation reply with no amount or currency. Response code, operation code, transaction
 * number, device and merchant identifiers and transaction status are declared without isMandatory
 * = false, while device date-time (field 21) and print data (field 90) are optional. The success
 * flag and error reason are inherited from Response, which treats success as approved only when it
 * equals 1.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class ReconciliationResponse extends Response {


    @ASAPField(fieldCode = 15, format = Format.STR)
    private String respCode;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;

    /**
     * Declared without isMandatory = false here, unlike field 26 in LogResponse and
     * ReportResponse, where it is optional.
     */
    @ASAPField(fieldCode = 26, format = Format.STR)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    /**
     * trxStatus is a free-form String; no values are checked or mapped to constants in this class.
     */
    @ASAPField(fieldCode = 39, format = Format.STR)
    private String trxStatus;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.STR, isMandatory = false)
    private String printData;

    /**
     * Getters return whatever the setters last stored: null for any String never set, and 0 for
     * operationCode.
     */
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
}
