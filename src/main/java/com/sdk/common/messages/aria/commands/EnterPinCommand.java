package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.EnterPinDetails;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.ErrorFormBuilder;

/**
 * Runs native PIN entry and appends the DUKPT KSN to a non-empty pin block.
 */
public class EnterPinCommand extends AbstractCommand<EnterPinDetails> {

    static {
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the EnterPinCommand class.
     *
     * @param enterPinCommand The {@link AbstractCommand} instance to be copied.
     */
    public EnterPinCommand(AbstractCommand enterPinCommand) {
        super(enterPinCommand);
    }

    /**
     * Executes the native code to collect a PIN.
     *
     * @param context  The context of the application.
     * @param pan      The Primary Account Number.
     * @param amount   The amount for the transaction.
     * @param currency The currency code.
     * @param opType   The operation type.
     * @param formId   The form id.
     * @return An {@link EnterPinMessage} containing the result of the PIN entry.
     */
    private native EnterPinMessage EnterPin(Context context, String pan, String amount, String currency, String opType, String formId);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // ksn stays null unless DUKPT is on and the KSN read succeeds.
        String ksn = null;
        ErrorCode cryptoDeviceErrorCode = null;
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            try {
                ksn = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
            } catch (CryptoDeviceException e) {
                // A failed KSN read shows the error form for 5000, but PIN entry still runs.
                cryptoDeviceErrorCode = e.getErrorCode();
                new ErrorFormBuilder(e, 5000).show();
            }
        }
        // Call the native method to perform the PIN entry
        EnterPinMessage enterPinMessage = EnterPin(context, details.getPan(), details.getAmount(),
                details.getCurrency(), details.getOpType(), details.getFormId());

        // Set the command ID and terminal serial number in the result
        enterPinMessage.setCommandId(details.getCommandId());
        enterPinMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // The crypto device code replaces any error code set by the native call.
        if (cryptoDeviceErrorCode != null) {
            enterPinMessage.setErrorCode(cryptoDeviceErrorCode);
        }
        String pinblock;
        // DUKPT is checked again here. An empty or null pinblock is returned unchanged.
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT() && ksn != null
                && (pinblock = enterPinMessage.getPinblock()) != null && !pinblock.isEmpty()) {
            enterPinMessage.setPinblock(pinblock + ksn);
        }
        return enterPinMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractCommand copy() {
        return new EnterPinCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        // 30000 here, compared with 45000 for card reading and EMV start.
        return 30000;
    }
}
