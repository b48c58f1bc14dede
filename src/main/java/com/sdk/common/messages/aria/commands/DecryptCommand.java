/*
 * Stores the details' data string, unchanged, as the value of a named variable in the command's
 * extra params. It replies with an ErrorMessage carrying the OK code, the command id and the
 * terminal serial number. When havePercents or haveSharp reports a marker in the variable name,
 * the name is first replaced by ShieldHelper.clearWrapper's result, and that cleaned name is
 * written back into the details.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.DataVariableDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.terminal.ErrorMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

public class DecryptCommand extends AbstractCommand<DataVariableDetails> {

    public DecryptCommand() {}

    public DecryptCommand(AbstractCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage message;
        message = new ErrorMessage();
        message.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        String encode = getDetails().getData();
        if (ShieldHelper.havePercents(getDetails().getVariable()) || ShieldHelper.haveSharp(getDetails().getVariable())) {
            getDetails().setVariable(ShieldHelper.clearWrapper(getDetails().getVariable()));
        }

        // With no extra params list, nothing is stored. Otherwise every variable whose name equals
        // the variable name gets the data, and a new Variable is appended only when none matched,
        // so duplicates are all updated rather than added again.
        if (getExtraParams() != null) {
            boolean detectVariable = false;
            for (int i = 0; i < getExtraParams().size(); i++) {
                if (getExtraParams().get(i).getName().equals(getDetails().getVariable())) {
                    detectVariable = true;
                    getExtraParams().get(i).setValue(encode);
                }
            }
            if (!detectVariable) {
                getExtraParams().add(new ActionStep.Variable(getDetails().getVariable(), encode));
            }
        }

        return message;
    }

    @Override
    public DecryptCommand copy() {
        return new DecryptCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

    enum DecryptError implements ErrorCode {

        DECRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        DecryptError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_DECRYPT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The error code string is the module value times 1000 plus the enum value, for
            // example 7 and 1 giving "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

    }

}
