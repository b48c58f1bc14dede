/*
 * Balance-inquiry request. It carries a currency under field code 4 and a fixed operation code of
 * 13 under field code 25.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class BalanceRequest implements Request {

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 13;

    public BalanceRequest() {
    }

    public BalanceRequest(int currency) {
        this.currency = currency;
    }

    /**
     * Unboxes the Integer currency, so calling this on an instance made with the no-argument
     * constructor throws NullPointerException.
     */
    public int getCurrency() {
        return currency;
    }

    public int getOperationCode() {
        return operationCode;
    }
}
