/*
 * Answers with a TransactionHistory fetched for the details' from value. The command id, terminal
 * serial number and OK code are set on it before it is returned. The from value is also copied
 * into the reply, so the reply echoes the value the history was fetched for.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.SenderDetails;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.messages.terminal.TransactionHistory;

public class TerminalInfoCommand extends AbstractCommand<SenderDetails> {

    public TerminalInfoCommand(AbstractCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // The fetch happens first, so the setters below overwrite whatever fetchTransactions put
        // in those fields.
        TransactionHistory terminalInfo = TransactionHistory.fetchTransactions(getDetails().getFrom());
        terminalInfo.setCommandId(details.getCommandId());
        terminalInfo.setTerminalSN(AbstractTerminal.getInstance().getSN());
        terminalInfo.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        terminalInfo.setFrom(details.getFrom());
        return terminalInfo;
    }

    @Override
    public TerminalInfoCommand copy() {
        return new TerminalInfoCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

}
