/*
 * Replies to a status request with a ConfirmMessage carrying the common OK code, the request's
 * command id and the terminal serial number, and does no other work.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.TerminalDetails;
import com.sdk.common.messages.terminal.ConfirmMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

public class StatusCommand extends AbstractCommand<TerminalDetails> {

    public StatusCommand(StatusCommand status) {
        super(status);
    }

    @Override
    public TerminalMessage execute(Context context) {
        ConfirmMessage confirmMessage = new ConfirmMessage();
        confirmMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        // The details must be non-null here, since their command id is read directly.
        confirmMessage.setCommandId(details.getCommandId());
        confirmMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        return confirmMessage;
    }

    @Override
    public AbstractCommand copy() {
        return new StatusCommand(this);
    }

    @Override
    public long getTimeout() {
        // Returns 0, while every other command in this package returns a positive timeout.
        return 0;
    }
}
