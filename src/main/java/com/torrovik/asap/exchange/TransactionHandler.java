/*
 * Callbacks that ExchangeHandler.dispatch uses to carry out requests: for each XCHG request it
 * calls at most one method, chosen by the type in field 25, with a freshly deserialized request
 * object.
 */
package com.torrovik.asap.exchange;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;

public interface TransactionHandler {
     /**
      * The returned object is serialized into the reply body; returning null yields a status 0
      * reply with no fields, and throwing any exception makes dispatch answer with 201.
      */
     SaleResponse handleSale(SaleRequest request);

     VoidResponse handleVoid(VoidRequest request);

     RefundResponse handleRefund(RefundRequest request);

     BalanceResponse handleBalance(BalanceRequest request);

     ReconciliationResponse handleReconciliation(ReconciliationRequest request);
     ReportResponse handleReport(ReportRequest request);

     LogResponse handleLog(LogRequest request);
}
