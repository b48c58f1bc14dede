/*
 * Builds a page of logged transactions for the TRANSACTIONS field. fetchTransactions lists the
 * "TR_ID" log entries. For each one in the page, it loads every log entry with the same
 * transaction id and flattens them into a field-name to field-value map. FROM is a separate
 * serialized string field.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionHistory extends TerminalMessage {

    @Expose
    @SerializedName("TRANSACTIONS")
    private List<Map<String, String>> transactions;

    @Expose
    @SerializedName("FROM")
    private String from;

    public TransactionHistory() {
    }

    public TransactionHistory(TransactionHistory other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
        // The transactions list is shared with the source.
        this.transactions = other.transactions;
        this.from = other.from;
    }

    // Returns at most eight logged transactions, starting at the given index.
    public static TransactionHistory fetchTransactions(String from) {
        TransactionHistory result = new TransactionHistory();

        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();

        List<LogEntry> transactionIDs = logSaveDataDAO.getDataListByName("TR_ID");

        List<Map<String, String>> transactions = new ArrayList<>();

        // Page size; with from "8" the call covers indexes 8 through 15.
        int limit = 8;

        int i = 0;

        // A null from starts at the first entry; otherwise it must be decimal text, and a value at
        // or past the list size yields an empty page.
        if (from != null) {
            i = Integer.parseInt(from);
        }

        // Stops at the end of the list or after eight maps; for example 20 ids with from "16"
        // gives ids 16 to 19, four maps.
        while (i < transactionIDs.size() && transactions.size() != limit) {
            LogEntry transactionID = transactionIDs.get(i);
            List<LogEntry> logEntries = logSaveDataDAO.getDataByTrxId(transactionID.getTrxId());

            transactions.add(toMap(logEntries));
            i++;
        }

        result.setTransactions(transactions);
        return result;
    }

    /**
     * A field name logged more than once for a transaction keeps the value of the last entry in
     * list order.
     */
    private static Map<String, String> toMap(List<LogEntry> logEntries) {
        Map<String, String> map = new HashMap<>();

        for (LogEntry logEntry : logEntries) {
            map.put(logEntry.getFieldName(),
                    logEntry.getFieldValue()
            );
        }
        return map;
    }

    @Override
    public TerminalMessage copy() {
        return new TransactionHistory(this);
    }

    public List<Map<String, String>> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Map<String, String>> transactions) {
        this.transactions = transactions;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
