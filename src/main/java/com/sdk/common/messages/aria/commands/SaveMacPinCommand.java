/*
 * Converts up to three hex strings from the details to bytes and saves them on the crypto device
 * as MMAC, MPIN and SMAC. Any value that is null is skipped. The BasicResponse starts as ERROR_OK
 * and keeps it unless the crypto device throws.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.MacDetails;
import com.sdk.common.messages.terminal.BasicResponse;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.ErrorFormBuilder;

/**
 * Setea los valores de MAC y PIN en CryptoDevice
 */
public class SaveMacPinCommand extends AbstractCommand<MacDetails> {

    public SaveMacPinCommand(SaveMacPinCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage terminalMessage = new BasicResponse();
        terminalMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());

        // The saves run in the order MMAC, MPIN, SMAC. A CryptoDeviceException stops the rest, so
        // values saved before the failure stay saved and later ones are not tried.
        try {
            if (details.getMmac() != null) {
                byte[] mmac = ByteUtils.hexStringToByteArray(details.getMmac());
                AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(mmac);
            }
            if (details.getMpin() != null) {
                byte[] mpin = ByteUtils.hexStringToByteArray(details.getMpin());
                AbstractTerminal.getInstance().getCryptoDevice().saveMPIN(mpin);
            }
            if (details.getSmac() != null) {
                byte[] smac = ByteUtils.hexStringToByteArray(details.getSmac());
                AbstractTerminal.getInstance().getCryptoDevice().saveSMAC(smac);
            }
        } catch (CryptoDeviceException e) {
            terminalMessage.setErrorCode(e.getErrorCode());
            // The exception's code replaces ERROR_OK, and the error form stays up for 5 * 1000 =
            // 5000 ms.
            new ErrorFormBuilder(e, 5 * 1000).show();
        }

        // These are set after the try so that both success and failure replies carry the command
        // id and serial number.
        terminalMessage.setCommandId(details.getCommandId());
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return terminalMessage;
    }

    @Override
    public AbstractCommand copy() {
        return new SaveMacPinCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

}
