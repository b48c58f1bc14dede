package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.details.PaymentDetail;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.ErrorFormBuilder;

import java.util.List;

public class ReadCardCommand extends AbstractCommand<PaymentDetail> {

    /**
     * Only the exact string "1" enables a flag. Null, "0" or any other value disables it, and
     * calling equals on the constant avoids a NullPointerException.
     */
    private static final String FLAG_TRUE = "1";

    static {
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the ReadCardCommand class.
     *
     * @param readCardCommand The {@link ReadCardCommand} instance to be copied.
     */
    public ReadCardCommand(ReadCardCommand readCardCommand) {
        super(readCardCommand);
    }

    /**
     * Gets the FormId as int.
     *
     * @return The FormId int value, or -1 if it is not a number.
     */
    private int getMode() {
        // A null or non-numeric form id yields -1 instead of an exception.
        int mode = -1;
        try {
            mode = Integer.parseInt(details.getFormId());
        } catch (Exception ignore) {}
        return mode;
    }

    /**
     * Executes the native code to read card information.
     *
     * @param context      The context of the application.
     * @param mode         The form id as a number.
     * @param timeout      The timeout value for the transaction.
     * @param emvTrxType   The EMV transaction type.
     * @param amount       The amount for the transaction.
     * @param amountOther  Secondary amount for the transaction.
     * @param currency     The currency code.
     * @param icc          Flag indicating whether the ICC (chip card) is involved.
     * @param magstripe    Flag indicating whether the Magnetic Stripe is involved.
     * @param ctls         Flag indicating whether the Contactless Reader is involved.
     * @param manualEntry  Flag indicating whether manual entry is allowed.
     * @param dk           The dk to be used for encryption
     * @param stopped      The stopped flag of this command
     * @return A {@link ReadCardMessage} containing the result of the card reading operation.
     */
    private native ReadCardMessage ReadCard(Context context, long mode, long timeout, String emvTrxType, String amount, String amountOther,
                                            String currency, boolean icc, boolean magstripe, boolean ctls,
                                            boolean manualEntry, String dk, boolean stopped);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // Get parameters
        long timeout = resolveTimeout();
        // The int mode is widened to long for the native call. isStopped() is read once, at call
        // time, so a later stop is not seen through that argument.
        int mode = getMode();
        String emvTrxType = details.getEmvTrxType();
        String amount = details.getAmount();
        String amountOther = details.getAmountOther();
        String currency = details.getCurrency();
        String dk = details.getDk();
        boolean icc = FLAG_TRUE.equals(details.getIcc());
        boolean magstripe = FLAG_TRUE.equals(details.getMagstripe());
        boolean ctls = FLAG_TRUE.equals(details.getCtls());
        boolean manualEntry = FLAG_TRUE.equals(details.getManualEntry());

        TerminalMessage errorMessage;

        // The dk is saved to the crypto device as bytes and also passed to the native call as the
        // original hex string. When the save fails, the native read is skipped and the returned
        // message carries only the error code, without the command ID or serial number.
        if (dk != null) {
            try {
                byte[] rawDk = ByteUtils.hexStringToByteArray(dk);
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(rawDk);
            } catch (CryptoDeviceException e) {
                errorMessage = new ReadCardMessage();
                errorMessage.setErrorCode(e.getErrorCode());
                new ErrorFormBuilder(e, 5000).show();
                return errorMessage;
            }
        }

        // Call the native method to read card information
        ReadCardMessage readCardMessage = ReadCard(context, mode, timeout, emvTrxType, amount, amountOther, currency,
                icc, magstripe, ctls, manualEntry, dk, this.isStopped());

        // Set some common fields
        readCardMessage.setCommandId(details.getCommandId());
        readCardMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Set extra parameters if available
        if (getExtraParams() != null) {
            // Set vars from the card read are appended in place after the existing extra params.
            // When there are no extra params, the set vars are dropped.
            List<ActionStep.Variable> extraParams = getExtraParams();
            List<ActionStep.Variable> setVars = readCardMessage.getSetVars();

            if (setVars != null && !setVars.isEmpty()) {
                extraParams.addAll(setVars);
            }

            setExtraParams(extraParams);
        }

        return readCardMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractCommand copy() {
        return new ReadCardCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        return 45000;
    }

    /**
     * Error codes in the read-card module. code() gives the module value * 1000 + 10 for
     * CAMERA_IN_USE.
     */
    public enum ReadCardErrorCode implements ErrorCode {
        CAMERA_IN_USE(10);

        private int code;

        ReadCardErrorCode(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_READ_CARD;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() *1000 + getValue());
        }
    }

}
