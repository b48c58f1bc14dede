package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ReceiptDetails;
import com.sdk.common.messages.terminal.ResetCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberPreferences;

/**
 * Stores the receipt number from the details in ReceiptNumberPreferences. It then answers with a
 * ResetCommand that carries the command id, the terminal serial and an OK code. Nothing here
 * checks the number before storing it.
 */
public class SavePreferenceCommand extends AbstractCommand<ReceiptDetails> {
    public SavePreferenceCommand(AbstractCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // This is the same preference that SaveLogCommand resets to "1".
        ReceiptNumberPreferences.getInstance().setReceiptNumber(context, getDetails().getReceiptNo());

        ResetCommand response = new ResetCommand();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        response.setErrorCode(ErrorCode.CommonError.ERROR_OK);
        return response;
    }

    @Override
    public SavePreferenceCommand copy() {
        return new SavePreferenceCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

}
