package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.PaymentDetails;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.ErrorFormBuilder;

/**
 * Reads the host payment details, runs the native EMV start, and appends the DUKPT KSN to the
 * returned pin block.
 */
public class BeginEmvTransactionCommand extends AbstractCommand<PaymentDetails> {

    static {
        // The native BeginTransaction is bound from this library when the class is initialised. If
        // the library is missing, class initialisation fails before any command runs.
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the BeginEmvTransactionCommand class.
     *
     * @param beginEmvTransactionCommand The {@link BeginEmvTransactionCommand} instance to be copied.
     */
    public BeginEmvTransactionCommand(BeginEmvTransactionCommand beginEmvTransactionCommand) {
        super(beginEmvTransactionCommand);
    }

    /**
     * Executes the native code to perform the EMV transaction.
     *
     * @param context         The context of the application.
     * @param timeout         The timeout value for the transaction.
     * @param amount          The transaction amount.
     * @param currency        The transaction currency.
     * @param emvTrxType      The EMV transaction type.
     * @param opType          The operation type.
     * @return A {@link BeginEmvTransactionMessage} containing the result of the EMV transaction.
     */
    private native BeginEmvTransactionMessage BeginTransaction(Context context, long timeout, String amount,
                                                               String currency, String emvTrxType, String opType);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // Retrieve parameters required for the EMV transaction
        String amount = details.getAmount();
        String currency = details.getCurrency();
        String emvTrxType = details.getEmvTrxType();
        String opType = details.getOpType();
        // ksn stays null when DUKPT is off or when reading the KSN throws.
        String ksn = null;
        ErrorCode cryptoDeviceErrorCode = null;
        // Check if DUKPT is enabled and retrieve the KSN
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            try {
                ksn = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
            } catch (CryptoDeviceException e) {
                // A failed KSN read does not abort the command. The error form is shown for 5000
                // and the native transaction still runs.
                cryptoDeviceErrorCode = e.getErrorCode();
                new ErrorFormBuilder(e, 5000).show();
            }
        }

        // Call the native method to perform the EMV transaction
        BeginEmvTransactionMessage terminalMessage = BeginTransaction(context, resolveTimeout(), amount,
                currency, emvTrxType, opType);

        // Set the error code if a CryptoDeviceException occurred
        if (cryptoDeviceErrorCode != null) {
            // The crypto device code replaces any error code the native call set.
            terminalMessage.setErrorCode(cryptoDeviceErrorCode);
        }

        // If DUKPT is enabled, concatenate the pin block with the KSN
        String pinBlock;
        // DUKPT is queried again here rather than reusing the first result. The KSN is appended
        // only to a non-empty pin block.
        if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()
                && (pinBlock = terminalMessage.getPinBlock()) != null && !pinBlock.isEmpty() && ksn != null) {
            terminalMessage.setPinBlock(pinBlock + ksn);
        }

        // Set the command ID and terminal serial number in the result
        terminalMessage.setCommandId(details.getCommandId());
        // These fields are set after the native call, so the command ID and serial number are
        // present whatever the native result was.
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return terminalMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractCommand copy() {
        return new BeginEmvTransactionCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        return 45000;
    }
}
