/*
 * Does nothing when executed and returns null, so it produces no response message to send back. It
 * reports a timeout of 0, and copying it builds a new instance from the current one.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.EmptyDetail;
import com.sdk.common.messages.terminal.TerminalMessage;

public class NoOpCommand extends AbstractCommand<EmptyDetail> {
    public NoOpCommand(AbstractCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        return null;
    }

    @Override
    public AbstractCommand copy() {
        return new NoOpCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

}
