/*
 * Shows the form named in the details with its options and reports what the user did in a
 * PrinterStatus, which also carries the printer's paper state. A DK sent in the details is saved
 * to the crypto device before the form appears. If that save fails, an error form is shown instead
 * and the exception's code is returned.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.asap.util.Base64Codec;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FormDetails;
import com.sdk.common.messages.terminal.PrinterStatus;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.ErrorFormBuilder;

import java.util.ArrayList;
import java.util.List;

public class ShowFormCommand extends AbstractCommand<FormDetails> {

    public ShowFormCommand(ShowFormCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage message;

        final long timeout = resolveTimeout();

        List<Option> options = ((FormDetails)details).getOptions();

        int formId = -1;

        PrinterStatus status = new PrinterStatus();
        status.setCommandId(details.getCommandId());
        // Paper state is "0" when the printer reports paper missing and "1" otherwise.
        status.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");
        status.setTerminalSN(AbstractTerminal.getInstance().getSN());

        try {
            formId = Integer.parseInt(details.getFormId());
        } catch (Exception ex){
            // Keeps -1 when the form id is not a number
        }

        if(details.getDk() != null){
            try {
                // The DK arrives Base64-encoded and is decoded to raw bytes before saveDK. Only
                // CryptoDeviceException is caught here.
                byte[] dk = Base64Codec.decode(details.getDk());
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(dk);
            } catch (CryptoDeviceException e) {
                // The error form is built with the value 5000, and the requested form is never
                // shown.
                ErrorFormBuilder errorFormBuilder = new ErrorFormBuilder(e, 5000);
                errorFormBuilder.show();
                status.setErrorCode(e.getErrorCode());
                return status;
            }
        }

        // A form id that failed to parse is passed here as -1.
        FormResult result = AbstractLogic.getInstance().showForm(formId, options, timeout);

        if(result != null){
            if(result.isExpiredTimeout()) {
                status.setErrorCode(ErrorCode.CommonError.ERROR_USER_TIMEOUT.code());
            } else {
                status.setErrorCode(result.getErrorCode());

                PrinterStatus.ResultItem item = new PrinterStatus.ResultItem();
                List<PrinterStatus.ResultItem> resultItems = new ArrayList<>();

                String idControl = result.getIdControl();
                // A result item is added only when the control id is non-empty and a value exists.
                // The results list is set even when it is empty, and secure results are marked
                // "1".
                if(idControl != null &&  result.getValue() != null && !idControl.isEmpty()){
                    item.setResultId(result.getIdControl());
                    item.setResultValue(result.getValue());
                    item.setResultSecure(result.isSecure() ? "1" : "0");
                    resultItems.add(item);
                }
                status.setResults(resultItems);
            }
        } else {
            // A null FormResult is reported with the plain code "1".
            status.setErrorCode("1");
        }

        message =  status;
        return message;
    }

    @Override
    public AbstractCommand copy() {
        return new ShowFormCommand(this);
    }

    @Override
    public long getTimeout() {
        return 30_000;
    }
}
