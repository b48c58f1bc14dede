/*
 * Builds and carries a batch totals message from the transaction log. loadTotals pairs each logged
 * "currency" entry with the "amount" entry of the same transaction id and folds each pair into one
 * CurrencyTotal per currency, kept in a map. It then flattens the map into the TOTALS list and
 * adds the BATCH_ID log value and the log key check value from the crypto device. Gson writes the
 * @Expose fields under their serialized names.
 */
package com.sdk.common.messages.terminal;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchTotals extends TerminalMessage {
    @Expose
    @SerializedName("BATCH_ID")
    private String batchId;

    /**
     * Check value of the log key; loadTotals sets it to "000000" when the crypto device cannot
     * supply it.
     */
    @Expose
    @SerializedName("LK_KCV")
    private String lkKcv;

    @Expose
    @SerializedName("TOTALS")
    private List<CurrencyTotal> totals;

    public BatchTotals() {
    }

    public BatchTotals(BatchTotals other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
        this.batchId = other.batchId;
        this.lkKcv = other.lkKcv;
        // Assigns the same list, so changes to one message's totals show in the copy.
        this.totals = other.totals;
    }

    // Sums the logged amounts per currency and adds the batch id and the log key KCV.
    public static BatchTotals loadTotals() throws CryptoDeviceException {
        BatchTotals batchTotals = new BatchTotals();

        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();

        List<LogEntry> trx_curr = logSaveDataDAO.getDataListByName("currency");

        // Keyed by the currency value as logged, so entries with the same code accumulate into one
        // total.
        Map<String, CurrencyTotal> currencyTotalHashMap = new HashMap<>();

        for (LogEntry logEntry : trx_curr) {
            // Looked up by the currency entry's transaction id, so each currency entry needs an
            // "amount" entry under the same id, whose text is later parsed as a long.
            String amount = findValueByNameAndTrxId(logSaveDataDAO, "amount", logEntry.getTrxId());
            String currency = logEntry.getFieldValue();

            if (currencyTotalHashMap.containsKey(currency)) {
                // Replaces the map entry with a new total built from the old one: count "1" and
                // amount "100" plus amount "250" gives count "2" and amount "350".
                currencyTotalHashMap.put(currency, new CurrencyTotal(
                        amount, currencyTotalHashMap.get(currency)
                ));
            } else {
                // The first entry for a currency starts at count "1" and stores the amount string
                // unchanged.
                currencyTotalHashMap.put(currency, new CurrencyTotal(currency,
                        "1", amount
                ));
            }
        }

        // Null when no BATCH_ID entry is logged.
        batchTotals.batchId = findValueByName(logSaveDataDAO, "BATCH_ID");
        // Any exception from the terminal or crypto device lookup is caught, so the message is
        // still built with a placeholder KCV.
        try {
            batchTotals.lkKcv = AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr();
        } catch (Exception e) {
            batchTotals.lkKcv = "000000";
        }
        // HashMap iteration order decides the list order, so currencies appear in no fixed order.
        batchTotals.totals = toList(currencyTotalHashMap);

        return batchTotals;
    }

    /**
     * Returns the field value of the entry the DAO returns for that name, or null if it returns
     * none.
     */
    private static String findValueByName(LogSaveDataDAO logSaveDataDAO, String name) {
        LogEntry lastBATCH = logSaveDataDAO.getDataByName(name);
        return (null != lastBATCH ? lastBATCH.getFieldValue() : null);
    }

    private static String findValueByNameAndTrxId(LogSaveDataDAO logSaveDataDAO, String name, String trxId) {
        LogEntry lastBATCH = logSaveDataDAO.getDataByNameAndTrxId(name, trxId);
        return (null != lastBATCH ? lastBATCH.getFieldValue() : null);
    }

    private static List<CurrencyTotal> toList(Map<String, CurrencyTotal> currencyTotalHashMap) {
        List<CurrencyTotal> totalList = new ArrayList<>();

        for (Map.Entry<String, CurrencyTotal> pair : currencyTotalHashMap.entrySet()) {
            totalList.add(pair.getValue());
        }
        return totalList;
    }

    @Override
    public TerminalMessage copy() {
        return new BatchTotals(this);
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getLkKcv() {
        return lkKcv;
    }

    public void setLkKcv(String lkKcv) {
        this.lkKcv = lkKcv;
    }

    public List<CurrencyTotal> getTotals() {
        return totals;
    }

    public void setTotals(List<CurrencyTotal> totals) {
        this.totals = totals;
    }

    /**
     * One currency's transaction count and summed amount, both kept as decimal strings for
     * serialization.
     */
    public static class CurrencyTotal {
        @Expose
        @SerializedName("CURR")
        private String currency;

        @Expose
        @SerializedName("COUNT")
        private String count;

        @Expose
        @SerializedName("AMOUNT")
        private String amount;

        public CurrencyTotal(String currency, String count, String amount) {
            this.currency = currency;
            this.count = count;
            this.amount = amount;
        }

        public CurrencyTotal(CurrencyTotal other) {
            currency = other.currency;
            count = other.count;
            amount = other.amount;
        }

        // Adds one transaction of the given amount to an existing total.
        public CurrencyTotal(String amount, CurrencyTotal currency) {
            // Count is parsed as int and amount as long from the existing total, so both must hold
            // decimal integer text.
            int count = (Integer.parseInt(currency.getCount()) + 1);
            long amt = (Long.parseLong(currency.getAmount()) + Long.parseLong(amount));

            this.currency = currency.getCurrency();
            this.count = String.valueOf(count);
            this.amount = String.valueOf(amt);
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }
}
