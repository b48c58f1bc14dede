/*
 * Passes the date and time strings from the details straight to AbstractTerminal.setDateTime. It
 * answers with a StatusCommand that carries the command id, the terminal serial and an OK code.
 * Neither string is checked here, and OK is reported once setDateTime returns.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.DateTimeDetails;
import com.sdk.common.messages.terminal.StatusCommand;
import com.sdk.common.messages.terminal.TerminalMessage;

public class SetDateTimeCommand extends AbstractCommand<DateTimeDetails> {

    public SetDateTimeCommand(SetDateTimeCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        StatusCommand response = new StatusCommand();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Any exception from setDateTime propagates out of execute, because it is not caught here.
        AbstractTerminal.getInstance().setDateTime(context, details.getDate(), details.getTime());

        response.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());

        return response;
    }

    @Override
    public AbstractCommand copy() {
        return new SetDateTimeCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

}
