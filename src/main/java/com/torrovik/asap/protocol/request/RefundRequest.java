/*
 * Refund request carrying amount (field 0), currency (field 4) and the fixed operation code 29
 * (field 25). It also has a transaction number (field 26) marked isMandatory = false.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class RefundRequest implements Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private Long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 29; //Refund

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    public RefundRequest() {
    }

    /**
     * Leaves trxNumber null, so the optional field 26 gets no value.
     */
    public RefundRequest(long amount, int currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public RefundRequest(long amount, int currency, String clientTransNumber) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = clientTransNumber;
    }

    /**
     * Amount and currency are boxed, and both getters unbox them, so each throws
     * NullPointerException on an instance made with the no-argument constructor.
     */
    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public int getOperationCode() {
        return operationCode;
    }
}
