/*
 * Reports printer state as a PAPER_STATE value plus a RESULTS list of ResultItem entries, each an
 * id, a value and a secure flag string, all serialized by Gson under their annotated names. The
 * copy constructor deep-copies the results list, building a new ResultItem for each element, and
 * copy() delegates to it.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PrinterStatus extends TerminalMessage {

    @Expose
    @SerializedName("PAPER_STATE")
    private String paperState;

    @Expose
    @SerializedName("RESULTS")
    private List<ResultItem> results;

    public PrinterStatus() {
    }

    /**
     * The source must not be null, since its fields are read without a check.
     */
    public PrinterStatus(PrinterStatus other) {
        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
        this.paperState = other.paperState;

        // A null results list stays null in the copy; otherwise the copy owns a new list of new
        // items, so later edits to either message's items do not affect the other.
        if (other.results != null) {
            this.results = new ArrayList<>();

            for (ResultItem result : other.results) {
                this.results.add(new ResultItem(result));
            }
        }
    }

    @Override
    public TerminalMessage copy() {
        return new PrinterStatus(this);
    }

    public String getPaperState() {
        return paperState;
    }

    public void setPaperState(String paperState) {
        this.paperState = paperState;
    }

    public List<ResultItem> getResults() {
        return results;
    }

    /**
     * Stores the given list itself, so the caller's list and this message share changes.
     */
    public void setResults(List<ResultItem> results) {
        this.results = results;
    }

    public static class ResultItem {
        public ResultItem() {
        }

        /**
         * Field-by-field copy; other must not be null.
         */
        public ResultItem(ResultItem other) {
            this.resultId = other.resultId;
            this.resultValue = other.resultValue;
            this.resultSecure = other.resultSecure;
        }

        @Expose
        @SerializedName("RESULT_ID")
        private String resultId;

        @Expose
        @SerializedName("RESULT_VALUE")
        private String resultValue;

        @Expose
        @SerializedName("RESULT_SECURE")
        private String resultSecure;

        public String getResultId() {
            return resultId;
        }

        public void setResultId(String resultId) {
            this.resultId = resultId;
        }

        public String getResultValue() {
            return resultValue;
        }

        public void setResultValue(String resultValue) {
            this.resultValue = resultValue;
        }

        public String getResultSecure() {
            return resultSecure;
        }

        public void setResultSecure(String resultSecure) {
            this.resultSecure = resultSecure;
        }
    }
}
