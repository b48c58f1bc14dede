/*
 * Mutable holder for a balance result. A caller fills it through the setters and readers get the
 * same values back from the getters, with no checks or conversion in between. Amount, currency and
 * operation code are numbers; the other four values are text.
 */
package com.sdk.pos.response;

public class BalanceResponse extends Response{


    /**
     * There is no constructor, so the numeric fields start at 0 and the Strings at null. A getter
     * read before its setter returns that default.
     */
    private long amount;
    private int currency;
    private int operationCode;
    private String respCode;
    private String trxStatus;
    private String printData;
    private String extDeviceDateTime;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public int getOperationCode() {
        return operationCode;
    }

    /**
     * The code is kept as a String, so any leading zeros survive, which would not happen in the
     * int fields.
     */
    public String getRespCode() {
        return respCode;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getPrintData() {
        return printData;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    /**
     * Stores the value exactly as given; zero or negative amounts are accepted.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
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
     * No setter here checks the format of the text it stores.
     */
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }
}
