package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.KeyDetails;
import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.messages.terminal.LinkKeyKcvMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.ErrorFormBuilder;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberPreferences;

import java.util.UUID;

/**
 * Installs a log key in the crypto device, reports its KCV, and starts a new log batch. A missing
 * or empty key skips the device call and reports "000000". A CryptoDeviceException reports
 * "000000" with the exception's error code and shows an error form. Whatever the key outcome, the
 * log table is cleared and seeded with one BATCH_ID entry, and the receipt number is reset to "1".
 */
public class SaveLogCommand extends AbstractCommand<KeyDetails> {
    public SaveLogCommand(AbstractCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        LinkKeyKcvMessage response = new LinkKeyKcvMessage();
        response.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        // The response starts as OK, and only the catch block below replaces that code.
        if (details != null) {
            response.setCommandId(details.getCommandId());
        }
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());

        if (getDetails() == null || getDetails().getKey() == null || getDetails().getKey().isEmpty()) {
            response.setLinkKeyKcv("000000");
        } else {
            try {
                // The key arrives as a hex string and is converted to bytes before being passed to
                // saveLog. The KCV is read back only after saveLog returns normally.
                AbstractTerminal.getInstance().getCryptoDevice().saveLog(ByteUtils.hexStringToByteArray(getDetails().getKey()));
                response.setLinkKeyKcv(AbstractTerminal.getInstance().getCryptoDevice().getLogKcvStr());
            } catch (CryptoDeviceException e) {
                response.setLinkKeyKcv("000000");
                response.setErrorCode(e.getErrorCode());
                // 5000 is passed to ErrorFormBuilder together with the exception.
                new ErrorFormBuilder(e, 5000).show();
            }
        }

        // The batch id is a random UUID with its dashes removed, leaving 32 hexadecimal
        // characters. A null transaction id means this row never starts a separator group in
        // PrintLogCommand.
        LogEntry entryTrnId = new LogEntry(null, "BATCH_ID", UUID.randomUUID().toString().replaceAll("-", ""));
        // Clearing first leaves BATCH_ID as the only row in the table.
        DatabaseService.getInstance().getService().logSaveDataDAO().clearAll();
        DatabaseService.getInstance().getService().logSaveDataDAO().add(entryTrnId);

        ReceiptNumberPreferences.getInstance().setReceiptNumber(context, "1");

        return response;
    }

    @Override
    public SaveLogCommand copy() {
        return new SaveLogCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

}
