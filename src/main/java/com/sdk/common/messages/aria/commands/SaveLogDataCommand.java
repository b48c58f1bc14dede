/*
 * Saves the fields of the details' data map as log entries tied to the TR_ID transaction id. When
 * that transaction is already logged, it replaces only the TR_CANCELLED field. Nothing is written
 * when the map is null, or when TR_ID is missing, null or empty. An EndMessage with no fields set
 * is returned in every case.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.DataActionsDetails;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.messages.terminal.EndMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;

public class SaveLogDataCommand extends AbstractCommand<DataActionsDetails> {

    public SaveLogDataCommand(AbstractCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        if (getDetails().getData() != null) {
            String trxId = "";
            try {
                // Any exception here, such as a TR_ID that is not a String, leaves trxId as the
                // empty string, and the save is then skipped.
                trxId = (String) getDetails().getData().get("TR_ID");
            } catch (Exception e) {
                // Sin TR ID
            }

            if (trxId != null && !trxId.isEmpty()) {
                // Buscamos si ya existe la transacción
                LogEntry logEntry = DatabaseService.getInstance().getService().logSaveDataDAO()
                        .getDataByNameAndTrxId("TR_ID", trxId);
                // A stored TR_ID row with a non-empty value counts as an existing transaction.
                if (logEntry != null && logEntry.getFieldValue() != null && !logEntry.getFieldValue().isEmpty()) {
                    // Si hay transacción previa actualizamos solo la anulación
                    String trxCancelled = (String) getDetails().getData().get("TR_CANCELLED");
                    // The stored TR_CANCELLED row for this transaction is removed before the new
                    // value is added. If the map has no TR_CANCELLED key, get returns null and
                    // that null is passed to the new entry.
                    DatabaseService.getInstance().getService().logSaveDataDAO().remove("TR_CANCELLED", trxId);
                    DatabaseService.getInstance().getService().logSaveDataDAO().add(new LogEntry(trxId, "TR_CANCELLED", trxCancelled));
                } else {
                    // For a new transaction every entry in the map is converted and added, not
                    // only TR_ID.
                    DatabaseService.getInstance().getService().logSaveDataDAO().addAll(LogEntry.fromFieldMap(getDetails().getData()));
                }
            }
        }

        TerminalMessage terminalMessage = new EndMessage();

        return terminalMessage;
    }

    @Override
    public SaveLogDataCommand copy() {
        return new SaveLogDataCommand(this);
    }

    @Override
    public long getTimeout() {
        return 5 * 60 * 1000;
    }

}
