/*
 * Finishes a flow by showing its result on a form and, on an ECR terminal, handing a
 * TransactionResponse with the receipt to AbstractLogic. It replies with a ReadyMessage carrying
 * the command id, the terminal serial number and the common OK code, or ERROR_CODE_IS_NULL when
 * the details or their error code are missing. The error code chooses between three branches:
 * success, user cancel with no form, and any other code. createOption depends on the control
 * fields, which each branch reassigns just before it builds its options.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.TransactionResponse;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ErrorDetails;
import com.sdk.common.messages.aria.entities.ActionStep.Variable;
import com.sdk.common.messages.terminal.ReadyMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.ArrayList;
import java.util.List;

public class EcrResultCommand extends AbstractCommand<ErrorDetails> {

    private int controlOne = 1;
    private int controlTwo = 2;
    private int controlThree = 3;
    /**
     * Written by execute before resolveTimeout is called, and read by getTimeout. The cancel
     * branch leaves the previous value, and a fresh instance starts false.
     */
    private boolean longTimeout;

    public EcrResultCommand(EcrResultCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage message;
        message = new ReadyMessage();
        // Without details the message gets no command id, and the else branch below sets
        // ERROR_CODE_IS_NULL.
        if (details != null) {
            message.setCommandId(details.getCommandId());
        }
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(ErrorCode.CommonError.ERROR_OK);
        if (details != null && details.getErrCode() != null) {
            List<Option> options = null;
            int formId = 0;
            boolean isCancel = false;

            // On success, controlTwo is set to 1 and controlOne to 2, so the two options get ids 1
            // (the response text) and 3 on form 115.
            if (details.getErrCode().equals(ErrorCode.CommonError.ERROR_OK.code())) {
                formId = 115;
                controlTwo = 1;
                controlOne = 2;
                controlThree = 3;
                options = new ArrayList<Option>() {{
                    add(createOption(controlTwo));
                    add(createOption(controlThree));
                }};
                longTimeout = false;
            } else if (details.getErrCode().equals(ErrorCode.CommonError.ERROR_USER_CANCELLED.code())){
                isCancel = true;
            } else {
                // Any other code uses form 106 with ids 1, 2 and 3, holding the error code, the
                // response description and an empty value, and switches to the long timeout.
                formId = 106;
                controlOne = 1;
                controlTwo = 2;
                controlThree = 3;
                options = new ArrayList<Option>() {{
                    add(createOption(controlOne));
                    add(createOption(controlTwo));
                    add(createOption(controlThree));
                }};
                longTimeout = true;
            }
            final long timeout = resolveTimeout();
            // A resolved timeout of zero or less skips the form without changing the reply.
            if (!isCancel && timeout > 0) {
                AbstractLogic.getInstance().showForm(formId, options, timeout);
            }
            if (AbstractLogic.getInstance().isECR()) {
                AbstractLogic.getInstance().removeCard("");
                // The response is built inside the block given to lock. The receipt is copied into
                // extra data before clearReceipt runs.
                AbstractLogic.getInstance().lock(() -> {
                    TransactionResponse ecrResult = new TransactionResponse(details.getEcr());
                    // Flagged only when the error code is exactly "0". Transaction id and invoice
                    // from the extra params (offline flows) replace the server's only when present.
                    ecrResult.setFlagged(OK_VALUE.equals(details.getErrCode()));
                    ecrResult.setExtraInfo(details.getErrCode());
                    ecrResult.setExtraData(AbstractLogic.getInstance().getReceipt());
                    String transactionId = getTransactionId();
                    if (transactionId != null) {
                        ecrResult.setUuid(transactionId);
                    }
                    String receiptNumber = getReceiptNumber();
                    if (receiptNumber != null) {
                        ecrResult.setInvoice(receiptNumber);
                    }
                    AbstractLogic.getInstance().setECRResult(ecrResult);
                    AbstractLogic.getInstance().clearReceipt();
                });
            }
        } else {
            // Reached when the details or their error code are null. No form is shown and no ECR
            // result is set.
            message.setErrorCode(NullCodeError.ERROR_CODE_IS_NULL);
        }

        return message;
    }

    @Override
    public AbstractCommand copy() {
        return new EcrResultCommand(this);
    }

    @Override
    public long getTimeout() {
        return longTimeout ? 10_000: 1_500;
    }

    public static final String OK_VALUE = "0";

    /**
     * Returns the value of the first variable, in list order, named BOT_RCPT_NO or LS_TR_RCPT_NO.
     * It returns null when there are no extra params or no name matches.
     */
    private String getReceiptNumber(){
        if(extraParams == null){
            return null;
        }

        for(Variable variable : extraParams){
            if(variable.getName().equals("BOT_RCPT_NO")
                    || variable.getName().equals("LS_TR_RCPT_NO")){
                return variable.getValue();
            }
        }

        return null;
    }

    /**
     * Same search as getReceiptNumber, for the names BOT_TR_ID and LS_TR_ID.
     */
    private String getTransactionId(){
        if(extraParams == null){
            return null;
        }

        for(Variable variable : extraParams){
            if(variable.getName().equals("BOT_TR_ID")
                || variable.getName().equals("LS_TR_ID")){
                return variable.getValue();
            }
        }

        return null;
    }

    /**
     * Builds one option with a single param "1". Control one carries the error code, control two
     * the ECR response text; both are STATIC. Control three gets an empty value and no control type. The matching uses the current
     * control fields, which must be set first.
     */
    private Option createOption(int control) {
        Option option = new Option() {{
            setControlId(String.valueOf(control));
            if(control != controlThree) {
                setControlType("STATIC");
            }
        }};
        List<Option.Params> params = new ArrayList<>();
        params.add(new Option.Params() {{
            setParamId("1");
            String value = "";
            if (control == controlOne) {
                value = details.getErrCode();
            } else if (control == controlTwo) {
                // details.getEcr() must be non-null whenever an option for controlTwo is built,
                // which happens in both the success and the error branch.
                value = details.getEcr().getResponseDescription();
            } else if (control == controlThree) {
            }
            setValue(value);
        }});
        option.setParams(params);
        return option;
    }

    enum NullCodeError implements ErrorCode {

        ERROR_CODE_IS_NULL(1);

        private final int code;

        NullCodeError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_ECR_RESULT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // For example, a module value of 4 gives "4001" for ERROR_CODE_IS_NULL.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

    }

}
