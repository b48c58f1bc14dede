/*
 * Looks up one logged field by its name and value, then loads every field stored under that
 * entry's transaction id. Each field is appended to the command's extra params as a variable with
 * an LS_ prefix. Both queries go through the DAO from the DatabaseService singleton. The reply is
 * a CommandAck with ERROR_OK when the first lookup matches, or LOG_NOT_FOUND when it does not.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ParamValue;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.messages.terminal.CommandAck;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.List;

public class LogSearchCommand extends AbstractCommand<ParamValue> {

    public LogSearchCommand(AbstractCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage terminalMessage = new CommandAck();

        terminalMessage.setCommandId(details.getCommandId());
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();
        // The details' param and value are the search key, and a null result means no logged field
        // matched them.
        LogEntry entry = logSaveDataDAO.getDataByNameAndValue(getDetails().getParam(), getDetails().getValue());

        if (entry != null) {
            // Obtuvimos el log con la transacción, embebemos valores y seteamos exito
            List<ActionStep.Variable> variables = getExtraParams();

            if (variables == null) {
                variables = new ArrayList<>();
            }

            // The matched entry is used only for its transaction id; the full field set then comes
            // from the second query.
            List<LogEntry> logEntries = logSaveDataDAO.getDataByTrxId(entry.getTrxId());
            for (LogEntry item : logEntries) {
                // For example, a field named AMOUNT with the value 100 becomes the variable
                // LS_AMOUNT = 100.
                variables.add(new ActionStep.Variable("LS_" + item.getFieldName(),
                        item.getFieldValue()));
            }
            // The list is set back on the command because, when it started null, a new list was
            // created above.
            setExtraParams(variables);

            terminalMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK);
        } else {
            // No obtuvimos el log de la transacción
            terminalMessage.setErrorCode(LogSearchError.LOG_NOT_FOUND);
        }

        return terminalMessage;
    }

    @Override
    public LogSearchCommand copy() {
        return new LogSearchCommand(this);
    }

    @Override
    public long getTimeout() {
        // 5 * 60 * 1000 = 300000 ms, which is five minutes.
        return 5 * 60 * 1000;
    }

    enum LogSearchError implements ErrorCode {
        LOG_NOT_FOUND(1);

        private final int code;

        LogSearchError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_LOG_SEARCH;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // For LOG_NOT_FOUND this gives 1000 * module value + 1; a module value of 7 would give
            // "7001".
            return String.valueOf(1000 * getModuleCode().getValue() + getValue());
        }
    }
}
