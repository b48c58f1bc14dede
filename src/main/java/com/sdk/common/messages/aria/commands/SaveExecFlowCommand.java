/*
 * Saves the flow details through ExecFlowDatabase, then sets the isFlow preference to true, and
 * replies with an EndMessage.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FlowDetails;
import com.sdk.common.messages.terminal.EndMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPreferences;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

public class SaveExecFlowCommand extends AbstractCommand<FlowDetails> {

    public SaveExecFlowCommand(AbstractCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // The save runs first, so if saveExecFlow throws, the preference flag is not set and no
        // EndMessage is returned.
        ExecFlowDatabase.getInstance().saveExecFlow(details);
        ExecFlowPreferences.getInstance().setIsFlow(context, true);
        return new EndMessage();
    }

    @Override
    public SaveExecFlowCommand copy() {
        return new SaveExecFlowCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }
}
