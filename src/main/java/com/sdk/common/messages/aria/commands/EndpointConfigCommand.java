/*
 * Marks the endpoint store online and records a flow id, a step id and the command's extra params
 * as flow variables. All of this goes through the EndpointStore singleton, and each call gets the
 * Android context. The ids come from the details' name and detail fields.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ExtraDetails;
import com.sdk.common.messages.terminal.CloseMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.preferences.endpoint.EndpointStore;

/**
 * Setea los configs en la static store de endpoints
 */
public class EndpointConfigCommand extends AbstractCommand<ExtraDetails>{

    public EndpointConfigCommand() {
    }

    public EndpointConfigCommand(AbstractCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        EndpointStore endpointStore = EndpointStore.getInstance();
        endpointStore.setEndpoint(context, true); // dejamos el endpoint online
        // The details' name field becomes the flow id, and its detail field becomes the step id.
        endpointStore.setFlowId(context, getDetails().getName());
        endpointStore.setStepId(context, getDetails().getDetail());

        // SEteamos los configs como variables en el flow
        endpointStore.addVariables(context, getExtraParams());

        // The close message is filled with ERROR_OK, the command id from the details and the
        // terminal serial number.
        TerminalMessage terminalMessage = new CloseMessage();
        terminalMessage.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        terminalMessage.setCommandId(details.getCommandId());
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return null;
    }

    @Override
    public EndpointConfigCommand copy() {
        return new EndpointConfigCommand(this);
    }

    @Override
    public long getTimeout() {
        // The timeout is 300000 ms, which is 5 * 60 * 1000, or five minutes.
        return 300000;
    }

}
