package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.details.PaymentDetails;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberPreferences;

import java.util.List;
import java.util.UUID;

public class BeginOfflineTrxCommand extends AbstractCommand<PaymentDetails> {

    static {
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the BeginOfflineTrxCommand class.
     *
     * @param beginOfflineTrxCommand The {@link AbstractCommand} instance to be copied.
     */
    public BeginOfflineTrxCommand(AbstractCommand beginOfflineTrxCommand) {
        // This accepts any AbstractCommand, not only a BeginOfflineTrxCommand.
        super(beginOfflineTrxCommand);
    }

    /**
     * Executes the native code to begin an offline EMV transaction.
     *
     * @param context       The context of the application.
     * @param timeout       The timeout value for the command execution.
     * @param op_type       The operation type for the EMV transaction.
     * @param amount        The transaction amount.
     * @param currency      The transaction currency.
     * @return A {@link BeginOfflineTrxMessage} containing the result of the offline EMV transaction.
     */
    private native BeginOfflineTrxMessage BeginOfflineTransaction(Context context, long timeout, String op_type, String amount, String currency);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // Retrieve parameters required for the EMV transaction
        String opType = details.getEmvTrxType();
        // opType above comes from getEmvTrxType(). That value is what the native op_type parameter
        // receives.
        String amount = details.getAmount();
        String currency = details.getCurrency();

        // Call the native method to perform the offline EMV transaction
        BeginOfflineTrxMessage resultMessage = BeginOfflineTransaction(context, resolveTimeout(), opType, amount, currency);

        // Set the command ID and terminal serial number in the result
        resultMessage.setCommandId(details.getCommandId());
        resultMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // A new random UUID is generated on every execute, so running a copy of this command
        // yields a different transaction ID.
        resultMessage.setTransactionId(UUID.randomUUID().toString());
        // The receipt number is read from stored preferences when the command executes.
        resultMessage.setRcptNo(ReceiptNumberPreferences.getInstance().getReceiptNumber(context));

        // Set extra parameters if available in the result message
        if (getExtraParams() != null) {
            // The set vars from the native result are appended in place to the existing list,
            // after the current entries and without removing duplicates. When there are no extra
            // params, the set vars are dropped.
            List<ActionStep.Variable> extraParams = getExtraParams();
            List<ActionStep.Variable> setVars = resultMessage.getSetVars();
            if (setVars != null && !setVars.isEmpty()) {
                extraParams.addAll(setVars);
            }
            setExtraParams(extraParams);
        }

        return resultMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BeginOfflineTrxCommand copy() {
        return new BeginOfflineTrxCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        // 5 * 60 * 1000 = 300000, which is five minutes in milliseconds.
        return 5*60*1000;
    }
}
