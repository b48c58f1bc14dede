/*
 * Answers a status request with a SetVarsMessage holding ERROR_OK and the terminal serial number,
 * without querying anything else.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.SetVarsDetail;
import com.sdk.common.messages.terminal.SetVarsMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

public class TerminalStatusCommand extends AbstractCommand<SetVarsDetail> {

    public TerminalStatusCommand(TerminalStatusCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        SetVarsMessage terminalMessage = new SetVarsMessage();

        terminalMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK);
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Null details are allowed here, and the reply is then sent without a command id.
        if (details != null) {
            terminalMessage.setCommandId(details.getCommandId());
        }

        return terminalMessage;
    }

    @Override
    public AbstractCommand copy() {
        return new TerminalStatusCommand(this);
    }

    @Override
    public long getTimeout() {
        // 45 * 1000 = 45000 ms, which is 45 seconds.
        return (long) (45 * 1000);
    }

}
