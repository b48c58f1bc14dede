/*
 * Reconciliation request whose only field is the fixed operation code 59 under field code 25. It
 * carries no amount, currency or transaction number.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class ReconciliationRequest implements Request {

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 59; //Reconciliation

    public int getOperationCode() {
        return operationCode;
    }
}
