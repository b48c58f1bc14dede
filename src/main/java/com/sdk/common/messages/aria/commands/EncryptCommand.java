/*
 * Stores the details' data string, unchanged, as the value of a named variable in the command's
 * extra params. It replies with an AbortMessage carrying the OK code, the command id and the
 * terminal serial number. Unlike DecryptCommand, it uses the variable name as given, with no
 * wrapper removal.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.VariableDataDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.terminal.AbortMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

public class EncryptCommand extends AbstractCommand<VariableDataDetails> {

    public EncryptCommand() {}

    public EncryptCommand(AbstractCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage message;
        message = new AbortMessage();
        message.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        String decode = getDetails().getData();

        // When extraParams is null, nothing is stored. Every variable with an equal name is
        // overwritten, and a new Variable is appended only if none matched, so the name ends up
        // present at least once.
        if (getExtraParams() != null) {
            boolean detectVariable = false;
            for (int i = 0; i < getExtraParams().size(); i++) {
                if (getExtraParams().get(i).getName().equals(getDetails().getVariable())) {
                    detectVariable = true;
                    getExtraParams().get(i).setValue(decode);
                }
            }
            if (!detectVariable) {
                getExtraParams().add(new ActionStep.Variable(getDetails().getVariable(), decode));
            }
        }

        return message;
    }

    @Override
    public EncryptCommand copy() {
        return new EncryptCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

    enum EncryptError implements ErrorCode {

        ENCRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        EncryptError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_ENCRYPT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The code string is the module value times 1000 plus the enum value, so 3 and 1 give
            // "3001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

    }

}
