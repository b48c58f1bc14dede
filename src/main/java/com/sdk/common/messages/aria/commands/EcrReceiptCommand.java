/*
 * Shows the outcome of a card flow on a form and, on an ECR terminal, passes the result with the
 * collected receipt to AbstractLogic. Nothing happens without details or an error code, or when
 * the silent flag is set, and execute returns null on every path. The error code picks the form:
 * success uses form 115 with two options, user cancel shows no form, and any other code uses form
 * 106 with three options. Each branch reassigns the control fields before createOption reads them.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.TransactionResponse;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.CardDetails;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.ArrayList;
import java.util.List;

public class EcrReceiptCommand extends AbstractCommand<CardDetails> {

    private int controlOne = 1;
    private int controlTwo = 2;
    private int controlThree = 3;
    /**
     * Set by execute and read by getTimeout. It is true after the error branch and false after
     * success, and the cancel branch leaves it as it was. A fresh instance starts false.
     */
    private boolean longTimeout;

    public EcrReceiptCommand() {}

    public EcrReceiptCommand(EcrReceiptCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        if (details != null && details.getErrCode() != null) {
            if (details.getSilent() != null) {
                return null;
            }

            List<Option> options = null;
            int formId = 0;
            boolean isCancel = false;

            if (details.getErrCode().equals(ErrorCode.CommonError.ERROR_OK.code())) {
                formId = 115;
                // Swapping controlOne and controlTwo makes option id 1 carry the error message and
                // id 3 an empty value, so no option on form 115 shows the error code.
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
            // A resolved timeout of zero or less also skips the form, but the ECR result below is
            // still delivered.
            if (!isCancel && timeout > 0) {
                AbstractLogic.getInstance().showForm(formId, options, timeout);
            }
            if (AbstractLogic.getInstance().isECR()) {
                AbstractLogic.getInstance().removeCard("");
                AbstractLogic.getInstance().lock(() -> {
                    TransactionResponse ecrResult = new TransactionResponse(details.getEcr());
                    // The response is flagged only when the error code is exactly "0". The receipt
                    // is read into extra data before clearReceipt runs.
                    ecrResult.setFlagged(OK_VALUE.equals(details.getErrCode()));
                    ecrResult.setExtraInfo(details.getErrCode());
                    ecrResult.setExtraData(AbstractLogic.getInstance().getReceipt());
                    AbstractLogic.getInstance().setECRResult(ecrResult);
                    AbstractLogic.getInstance().clearReceipt();
                });
            }
        }
        return null;
    }

    @Override
    public AbstractCommand copy() {
        return new EcrReceiptCommand(this);
    }

    @Override
    public long getTimeout() {
        return longTimeout ? 10_000: 1_500;
    }

    public static final String OK_VALUE = "0";
    public static final String CODE_2000 = "2000";
    public static final String CODE_2000001 = "2000001";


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
            // Matching uses the current control fields. Control one gets the error code, control
            // two the error message, and control three an empty value; control three alone gets no
            // control type.
            if (control == controlOne) {
                value = details.getErrCode();
            } else if (control == controlTwo) {
                value = details.getErrMessage();
            } else if (control == controlThree) {
            }
            setValue(value);
        }});
        option.setParams(params);
        return option;
    }


}
