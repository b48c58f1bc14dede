/*
 * Sale request with amount (field 0), currency (field 4) and the fixed operation code 1 (field
 * 25). Unlike refund and void, it has no transaction-number field.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class SaleRequest implements Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private Long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 1; //Sale

    public SaleRequest() {
    }

    public SaleRequest(long amount, int currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Unboxes the Long amount, so after the no-argument constructor this getter and getCurrency
     * both throw NullPointerException.
     */
    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public int getOperationCode() {
        return operationCode;
    }
}
