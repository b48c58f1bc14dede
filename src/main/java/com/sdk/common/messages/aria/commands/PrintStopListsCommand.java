/*
 * Reports the batch operation count and the stop list update time, and returns the loaded batch
 * totals as the reply. It reads the totals and the stop list table, then formats a 32-column
 * receipt. On the emulator the text is shown in form 189. On a device it is printed, and when no
 * stop lists exist the form is also shown and a shorter receipt is printed. The reply always
 * carries ERROR_OK, and the offline-log flag is set afterwards, even if printing threw.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.ResourceConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.EmptyDetails;
import com.sdk.common.messages.terminal.BatchTotals;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.TextPadUtils;
import com.sdk.common.utils.database.preferences.stoplists.OfflineLogPreferences;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintStopListsCommand extends AbstractCommand<EmptyDetails> {

    /**
     * Constructor for the PrintStopListsCommand class.
     *
     * @param printStopListsCommand The {@link PrintStopListsCommand} instance to be copied.
     */
    public PrintStopListsCommand(AbstractCommand printStopListsCommand) {
        super(printStopListsCommand);
    }

    /**
     * Displays a check form with the provided message.
     *
     * @param message The message to be displayed on the check form.
     */
    private void showCheckForm(String message){
        List<Option> optionList = new ArrayList<>();
        // Builds the option with a double-brace anonymous subclass, so the param id and the
        // message value are set at creation.
        optionList.add(buildOption("check", new Option.Params() {{
            setParamId("CHECK_VALUE");
            setValue(message);
        }}));
        // The form closes after 30 000 ms.
        AbstractLogic.getInstance().showForm(189, optionList, 30*1000);
    }

    /**
     * Builds a receipt with information about stop lists and total operations.
     *
     * @param totals The {@link BatchTotals} object containing total operation information.
     * @param dao    The {@link StopListsDAO} object for accessing stop list information.
     * @return A formatted receipt string.
     */
    private String buildReceipt(BatchTotals totals, StopListsDAO dao) {
        StringBuilder builder = new StringBuilder();
        // Read as epoch milliseconds further down; null means no stop list data.
        String stopListsLastUpdateTime = dao.getMaxLocalUpdate();

        builder.append("================================\r\n");

        if (totals.getTotals() != null && !totals.getTotals().isEmpty()) {
            int operationsCount = 0;
            for (int i = 0; i < totals.getTotals().size(); i++) {
                // Adds up the per-entry counts, so counts "3" and "5" print as 8. A non-numeric
                // count throws NumberFormatException, which the catch in execute() does not
                // handle.
                operationsCount += Integer.parseInt(totals.getTotals().get(i).getCount());
            }
            // A width of 32 matches the 32 '=' characters of the border lines.
            builder.append(TextPadUtils.padBetween(Translator.getInstance().get("OPERATION_COUNT"), String.valueOf(operationsCount), 32)).append("\r\n");
        } else {
            builder.append(TextPadUtils.padBetween(Translator.getInstance().get("OPERATION_COUNT"), "0", 32)).append("\r\n");
        }

        if (stopListsLastUpdateTime == null) {
            builder.append(TextPadUtils.padBetween(Translator.getInstance().get("STOP_LISTS"), Translator.getInstance().get("IS_MISSING"), 32)).append("\r\n");
        } else {
            // "HH" is a 24-hour clock, so 14:05 prints as 14:05.
            builder.append(TextPadUtils.padBetween(Translator.getInstance().get("STOP_LISTS"), new SimpleDateFormat("MM.dd.yyyy HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(stopListsLastUpdateTime))), 32)).append("\r\n");
        }
        builder.append("================================\r\n");
        // The same six trailing CRLF pairs as at the end of emptyReceipt in execute().
        builder.append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n");
        return builder.toString();
    }

    /**
     * Builds an {@link Option} with the provided controlId and parameters.
     *
     * @param controlId     The control ID for the option.
     * @param optionParams  The {@link Option.Params} for the control.
     * @return The constructed {@link Option}.
     */
    private Option buildOption(String controlId, Option.Params optionParams) {
        Option option = new Option();
        // Produces an id of the form "<resourceName>:id/check".
        option.setControlId(ResourceConfig.getResourceName() + ":id/" + controlId);
        option.setParams(new ArrayList<Option.Params>() {{
            add(optionParams);
        }});
        return option;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {
        // Pre-set so that a reply object still exists if an exception is thrown before
        // loadTotals() returns.
        BatchTotals totals = new BatchTotals();
        try {
            totals = BatchTotals.loadTotals();
            StopListsDAO dao = DatabaseService.getInstance().getService().stopListsDAO();
            // Unlike the padded line in buildReceipt(), the label and the missing text are joined
            // directly, with no spacing.
            String missingStopLists = Translator.getInstance().get("STOP_LISTS") + Translator.getInstance().get("IS_MISSING") + "\r\n";
            String emptyReceipt = "================================\r\n"
                    + missingStopLists
                    +"================================\r\n"
                    +"\r\n"
                    +"\r\n"
                    +"\r\n"
                    +"\r\n"
                    +"\r\n"
                    +"\r\n";

            // The receipt is built on every path, even when the empty-list branch ends up not
            // using it.
            String receipt =  buildReceipt(totals, dao);
            boolean isEmulator = ResourceConfig.getResourcePrefix().equals("Emulator");
            if(isEmulator){
                // Whether stop lists exist is judged from dao.getAll(), not from the last-update
                // time used inside the receipt.
                if(dao.getAll() == null || dao.getAll().isEmpty()) {
                    showCheckForm(missingStopLists);
                } else {
                    showCheckForm(receipt);
                }
            } else {
                // On a device with no stop lists, the message is both shown and printed. With stop
                // lists, the receipt is printed only.
                if (dao.getAll() == null || dao.getAll().isEmpty()) {
                    showCheckForm(missingStopLists);
                    AbstractTerminal.getInstance().getPrinter().print(context, emptyReceipt);
                } else {
                    AbstractTerminal.getInstance().getPrinter().print(context, receipt);
                }
            }
            totals.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        } catch (CryptoDeviceException | PrintException ignored) {}
        // Both paths give the same reply code. When a CryptoDeviceException or PrintException is
        // swallowed, the reply still reports ERROR_OK.
        totals.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        totals.setCommandId(details.getCommandId());
        totals.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Set whether or not printing succeeded.
        OfflineLogPreferences.getInstance().setOfflineLogWasCalled(context, true);
        return totals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintStopListsCommand copy() {
        return new PrintStopListsCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        // Five minutes, that is 300 000 ms.
        return 5 * 60 * 1000;
    }
}
