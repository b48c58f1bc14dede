/*
 * Implements TransactionHandler by appending one text line per call to calls, in call order, so
 * tests can assert which operations reached the host and with which values. Sale and refund set
 * success and echo the request amount; sale also echoes the currency and adds a fixed auth code.
 * Balance always answers 4200, whatever currency is asked. Void, reconciliation, report and log
 * only record the call and return null.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the host's TransactionHandler: records each call and answers sale, refund
 * and balance with values taken from the request.
 */
public class RecordingHandler implements TransactionHandler {
    /**
     * Read directly by tests; entries look like "sale 1500 643" (amount, then currency) or "refund
     * 200".
     */
    public final List<String> calls = new ArrayList<>();

    @Override
    public SaleResponse handleSale(SaleRequest request) {
        calls.add("sale " + request.getAmount() + " " + request.getCurrency());
        SaleResponse response = new SaleResponse();
        response.setSuccess(true);
        response.setAmount(request.getAmount());
        response.setCurrency(request.getCurrency());
        // Fixed value that tests check to tell that a reply came from this handler.
        response.setAuthCode("777");
        return response;
    }

    @Override
    public BalanceResponse handleBalance(BalanceRequest request) {
        calls.add("balance " + request.getCurrency());
        BalanceResponse response = new BalanceResponse();
        // Constant amount; only the requested currency is recorded.
        response.setAmount(4200);
        return response;
    }

    @Override
    public VoidResponse handleVoid(VoidRequest request) {
        calls.add("void");
        // Null reply; these operations are only recorded.
        return null;
    }

    @Override
    public RefundResponse handleRefund(RefundRequest request) {
        calls.add("refund " + request.getAmount());
        RefundResponse response = new RefundResponse();
        response.setSuccess(true);
        response.setAmount(request.getAmount());
        response.setRespCode("00");
        return response;
    }

    @Override
    public ReconciliationResponse handleReconciliation(ReconciliationRequest request) {
        calls.add("reconciliation");
        return null;
    }

    @Override
    public ReportResponse handleReport(ReportRequest request) {
        calls.add("report");
        return null;
    }

    @Override
    public LogResponse handleLog(LogRequest request) {
        calls.add("log");
        return null;
    }
}
