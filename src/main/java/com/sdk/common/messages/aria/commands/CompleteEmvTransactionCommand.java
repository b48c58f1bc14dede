package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ResponseDetails;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

/**
 * Passes the host response fields to the native EMV completion and returns its message.
 */
public class CompleteEmvTransactionCommand extends AbstractCommand<ResponseDetails> {

    static {
        // The native CompleteTransaction is bound from this library when the class is initialised.
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the CompleteEmvTransactionCommand class.
     *
     * @param completeEmvTransactionCommand The {@link CompleteEmvTransactionCommand} instance to be copied.
     */
    public CompleteEmvTransactionCommand(CompleteEmvTransactionCommand completeEmvTransactionCommand) {
        super(completeEmvTransactionCommand);
    }

    /**
     * Executes the native code to complete an EMV transaction.
     *
     * @param context          The context of the application.
     * @param cid2             The Card Issuer Action Code.
     * @param responseCode     The response code from the host.
     * @param issuerAppData    The Issuer Application Data.
     * @param authCode         The authorization code.
     * @param scriptResult     The script processing result.
     * @return A {@link CompleteEmvTransactionMessage} containing the result of the completed EMV transaction.
     */
    private native CompleteEmvTransactionMessage CompleteTransaction(Context context, String cid2, String responseCode,
                                                                     String issuerAppData, String authCode, String scriptResult);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // Call the native method to complete the EMV transaction
        CompleteEmvTransactionMessage completeEmvTransactionMessage = CompleteTransaction(context, details.getCid2(),
                details.getResponseCode(), details.getIssuerAppData(), details.getAuthCode(), details.getScriptResult());

        // Set the command ID and terminal serial number in the result
        completeEmvTransactionMessage.setCommandId(details.getCommandId());
        // These fields are set after the native call, so the result always carries the command ID
        // and serial number.
        completeEmvTransactionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return completeEmvTransactionMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractCommand copy() {
        return new CompleteEmvTransactionCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        // Returns 0, unlike the other commands. execute never calls resolveTimeout, and the native
        // completion takes no timeout argument.
        return 0;
    }
}
