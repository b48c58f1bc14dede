package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.RangeListDetails;
import com.sdk.common.messages.terminal.ResetMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.List;

/**
 * Overview:
 * The {@code CheckBinRangeCommand} class represents a command for checking if a given PAN (Primary Account Number)
 * falls within any of the specified BIN ranges.
 * It extends the {@link AbstractCommand} class,
 * providing functionality specific to checking BIN ranges.
 *
 * Fields:
 * None
 *
 * Inheritance:
 * {@code CheckBinRangeCommand} extends {@link AbstractCommand},
 * making it a command that can be executed in the context of the SDK.
 *
 * Methods:
 * - {@code execute(Context context)}: Executes the CheckBinRangeCommand.
 *    Checks if the PAN falls within any BIN range and sets the error code accordingly.
 * - {@code copy()}: Creates a new instance of {@code CheckBinRangeCommand} from this one.
 * - {@code getTimeout()}: Returns the timeout for the CheckBinRangeCommand in milliseconds (5 minutes in this case).
 *
 */
public class CheckBinRangeCommand extends AbstractCommand<RangeListDetails> {

    /**
     * Constructor for the CheckBinRangeCommand class.
     *
     * @param checkBinRangeCommand the {@link AbstractCommand} instance to be copied
     */
    public CheckBinRangeCommand(AbstractCommand checkBinRangeCommand) {
        super(checkBinRangeCommand);
    }

    /**
     * Checks if the PAN falls within any BIN range.
     *
     * @return true if the PAN falls within any BIN range, false otherwise
     */
    private boolean isInAnyRange() {
        // Ranges are checked in order and the first match wins. An empty list gives false.
        List<RangeListDetails.RangeEntry> ranges = getDetails().getRanges();
        String pan = getDetails().getPan();
        for (RangeListDetails.RangeEntry range : ranges) {
            if (isInRange(pan, range)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the PAN falls within a specific BIN range.
     *
     * @param pan   the Primary Account Number to check
     * @param range the BIN range to check against
     * @return true if the PAN falls within the BIN range, false otherwise
     */
    private boolean isInRange(String pan, RangeListDetails.RangeEntry range) {
        // The PAN and both bounds must be decimal strings that fit in a long, up to 19 digits, or
        // a NumberFormatException leaves execute. Parsing happens before the length check, so even
        // a PAN of the wrong length must parse.
        long panNumber = Long.parseLong(pan);
        int rangeLength = Integer.parseInt(range.getLength());
        long rangeLow = Long.parseLong(range.getRangeLow());
        long rangeHigh = Long.parseLong(range.getRangeHigh());

        // The length is the string length, so leading zeros count, and both bounds are inclusive.
        // For example, "4000001234567899" has 16 digits and matches a range of length 16 from
        // 4000000000000000 to 4999999999999999.
        return pan.length() == rangeLength && panNumber >= rangeLow && panNumber <= rangeHigh;
    }

    /**
     * {@inheritDoc}
     *
     * @param context the context for executing the command
     * @return the result of the CheckBinRangeCommand execution
     */
    @Override
    public TerminalMessage execute(Context context) {
        // The result carries only an error code, with no command ID or serial number.
        TerminalMessage checkBinRangeMessage = new ResetMessage();

        if (isInAnyRange()) {
            checkBinRangeMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK);
        } else {
            checkBinRangeMessage.setErrorCode(CheckBinErrorCode.CHECK_BIN_IS_NOT_SUCCESS);
        }
        return checkBinRangeMessage;
    }

    /**
     * {@inheritDoc}
     *
     * @return a new instance of {@link CheckBinRangeCommand} created from this one
     */
    @Override
    public CheckBinRangeCommand copy() {
        return new CheckBinRangeCommand(this);
    }

    /**
     * {@inheritDoc}
     *
     * @return the timeout for the CheckBinRangeCommand in milliseconds (5 minutes)
     */
    @Override
    public long getTimeout() {
        return 5 * 60 * 1000;
    }

    /**
     * code() gives the module value * 1000 + 1 for CHECK_BIN_IS_NOT_SUCCESS.
     */
    enum CheckBinErrorCode implements ErrorCode {
        CHECK_BIN_IS_NOT_SUCCESS(1);

        private final int code;

        CheckBinErrorCode(int code) {
            this.code = code;
        }

        /**
         * {@inheritDoc}
         *
         * @return the ModuleCode representing the module related to this error code
         */
        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_CHECK_BIN_RANGE;
        }

        /**
         * {@inheritDoc}
         *
         * @return the integer value of this error code
         */
        @Override
        public int getValue() {
            return code;
        }

        /**
         * {@inheritDoc}
         *
         * @return the string representation of the error code
         */
        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
