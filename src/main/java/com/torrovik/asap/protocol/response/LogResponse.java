/*
 * Log reply in which only the operation code (field 25) and transaction status (field 39) are
 * declared without isMandatory = false. Every other field is marked optional, so amount, currency,
 * card and host data, response code, device and merchant identifiers or print data may be absent.
 * The success flag and error reason are inherited from Response. Accessors store and return values
 * without checks.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class LogResponse extends Response {

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;
    /**
     * Shares field code 26 with LogRequest.trxNumber, so the same tag carries the transaction
     * number in both the request and the reply.
     */
    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;
    @ASAPField(fieldCode = 39, format = Format.STR)
    private String trxStatus;
    /**
     * Amount, currency and readType are primitives, so when these optional fields are never set
     * their getters return 0, which cannot be told apart from a real zero. The String fields stay
     * null instead.
     */
    @ASAPField(fieldCode = 0, format = Format.INT, isMandatory = false)
    private long amount;
    @ASAPField(fieldCode = 4, format = Format.INT, isMandatory = false)
    private int currency;
    /**
     * hostDateTime and extDeviceDateTime are kept as raw strings; no parsing or format check
     * happens in this class.
     */
    @ASAPField(fieldCode = 6, format = Format.STR, isMandatory = false)
    private String hostDateTime;
    @ASAPField(fieldCode = 8, format = Format.INT, isMandatory = false)
    private int readType;
    @ASAPField(fieldCode = 10, format = Format.STR, isMandatory = false)
    private String pan;
    @ASAPField(fieldCode = 13, format = Format.STR, isMandatory = false)
    private String authCode;
    @ASAPField(fieldCode = 14, format = Format.STR, isMandatory = false)
    private String refNumber;
    /**
     * respCode is optional here, whereas it is declared without isMandatory = false in the
     * balance, refund and sale responses.
     */
    @ASAPField(fieldCode = 15, format = Format.STR, isMandatory = false)
    private String respCode;
    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;
    @ASAPField(fieldCode = 27, format = Format.STR, isMandatory = false)
    private String extDeviceId;
    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;
    /**
     * printData (field 90) is optional here, as it is in every response in this package that has
     * it.
     */
    @ASAPField(fieldCode = 90, format = Format.STR, isMandatory = false)
    private String printData;

    /**
     * None of the getters and setters below validate or convert; each setter overwrites the
     * previous value.
     */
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

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public String getHostDateTime() {
        return hostDateTime;
    }

    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    public int getReadType() {
        return readType;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }
}
