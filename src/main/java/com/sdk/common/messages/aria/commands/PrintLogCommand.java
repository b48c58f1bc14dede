/*
 * Prints the stored log entries as a receipt through the template-printing path. It builds plain
 * text from every LogEntry row in the database, puts it in the inherited details as a ready-made
 * receipt, and lets PrintTemplateCommand print it. The resulting SimpleCommand error code is then
 * moved into a ResultCommand. SaveLogCommand clears this table and seeds it with a single BATCH_ID
 * entry, so that entry is the first row a later print shows.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.messages.terminal.ResultCommand;
import com.sdk.common.messages.terminal.SimpleCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;

import java.util.List;

public class PrintLogCommand extends PrintTemplateCommand {

    public PrintLogCommand(PrintTemplateCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // Setting the receipt before calling super is what makes the parent skip its template
        // lookup, because buildReceiptText prefers a non-null receipt.
        String receiptContent = buildLogText();
        getDetails().setReceipt(receiptContent);

        // The cast holds because PrintTemplateCommand.execute always builds and returns a
        // SimpleCommand.
        SimpleCommand response = (SimpleCommand) super.execute(context);

        ResultCommand result = new ResultCommand();
        result.setCommandId(details.getCommandId());
        result.setTerminalSN(AbstractTerminal.getInstance().getSN());
        result.setErrorCode(response.getErrorCode());

        return result;
    }

    private String buildLogText() {
        // Rows print in the order the DAO returns them. Nothing here sorts them.
        List<LogEntry> logSaveDataList = DatabaseService.getInstance().getService().logSaveDataDAO().getAll();

        StringBuilder builder = new StringBuilder();
        String previousKey = "";
        for (LogEntry entry : logSaveDataList) {
            // A separator row is written each time the transaction id differs from the last
            // non-null one seen. Rows with a null id never start or end a group.
            if (entry.getTrxId() != null) {
                if (!previousKey.equals(entry.getTrxId())) {
                    previousKey = entry.getTrxId();
                    builder
                            .append("\r\n")
                            .append("           **********           ")
                            .append("\r\n");
                }
            }

            String line = entry.getFieldName() + ": " + entry.getFieldValue();
            // Lines are wrapped once at the 32-column width, and the remainder is not wrapped
            // again. For example, "BATCH_ID: " plus a 32-character id is 42 characters, which
            // prints as 32 characters and then 10.
            if (line.length() > 32) {
                builder
                        .append(line.substring(0, 32))
                        .append("\r\n");

                builder
                        .append(line.substring(32))
                        .append("\r\n");
            } else {
                builder
                        .append(line)
                        .append("\r\n");
            }
        }
        // These four trailing line breaks leave blank paper after the last entry.
        builder.append("\r\n").append("\r\n");
        builder.append("\r\n").append("\r\n");

        return builder.toString();
    }

    @Override
    public PrintLogCommand copy() {
        return new PrintLogCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

}
