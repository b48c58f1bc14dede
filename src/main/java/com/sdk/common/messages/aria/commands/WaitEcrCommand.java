/*
 * Waits for an ECR command by polling the shared AbstractLogic instance every 50 ms. When one
 * arrives, its currency, amount, operation code and reference number are copied into the
 * EcrOperation reply. Each poll runs inside lockWithResult. The loop ends when a command arrives
 * before the timeout, when the five-minute timeout passes, or when the thread is interrupted; the
 * last two set ERROR_USER_TIMEOUT. The reply's getSetVars variables are then stored as this
 * command's extra params, replacing any earlier ones.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.WrapperDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.terminal.EcrOperation;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.ArrayList;
import java.util.List;

public class WaitEcrCommand extends AbstractCommand<WrapperDetails> {

    public WaitEcrCommand(AbstractCommand other) {
        super(other);
    }

    /**
     * A negative timeout never expires. Otherwise 20 ms are added, so with 300000 ms the wait
     * counts as timed out only after more than 300020 ms have passed.
     */
    private boolean isTimedOut(long startTimeMs, long timeoutMs) {
        if (timeoutMs < 0)
            return false;

        timeoutMs += 20; //margen de 20ms

        long elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
        return elapsedTimeMs > timeoutMs;
    }

    @Override
    public TerminalMessage execute(Context context) {
        EcrOperation ecrOperation = new EcrOperation();

        if (details != null) {
            ecrOperation.setCommandId(details.getCommandId());
        }

        ecrOperation.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        ecrOperation.setTerminalSN(AbstractTerminal.getInstance().getSN());

        boolean shouldLoop = true;

        long startMillis = System.currentTimeMillis();

        while (shouldLoop) {
            // retorna false cuando se obtuvo el comando ECR
            shouldLoop = AbstractLogic.getInstance().lockWithResult(() -> {
                ItemParams ecrItemParams = AbstractLogic.getInstance().getEcrCommand();
                if (ecrItemParams != null) {
                    // A command that is read after the deadline is not copied, and the check after
                    // the lock then ends the loop as a timeout.
                    if (!isTimedOut(startMillis, getTimeout())) { //obtuvimos el param. antes del time out
                        if (ecrItemParams.getType() != null) {
                            ecrOperation.setCurrency(String.valueOf(ecrItemParams.getType())); // MONEDA
                        }

                        if (ecrItemParams.getSequence() != null) {
                            ecrOperation.setEcrAmt(String.valueOf(ecrItemParams.getSequence())); // MONTO
                        }

                        // Unlike the other fields, the operation code is copied without a null
                        // check.
                        ecrOperation.setEcrOp(String.valueOf(ecrItemParams.getCode())); // OP ECR

                        if (ecrItemParams.getKey() != null && !ecrItemParams.getKey().isEmpty()) {
                            ecrOperation.setEcrRnum(ecrItemParams.getKey());// RNUM
                        }

                        return false;
                    }
                }

                return true;
            });

            // This check also runs after a successful poll, so if the deadline passes between the
            // two checks, the reply carries ERROR_USER_TIMEOUT along with the copied fields.
            if (isTimedOut(startMillis, getTimeout())) {
                ecrOperation.setErrorCode(ErrorCode.CommonError.ERROR_USER_TIMEOUT.code());
                break;
            }

            try {
                // The 50 ms pause also runs once after a successful poll, before the loop
                // condition is tested again.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the wait without an ECR command.
                Thread.currentThread().interrupt();
                ecrOperation.setErrorCode(ErrorCode.CommonError.ERROR_USER_TIMEOUT.code());
                break;
            }
        }

        // A new list is always set, so earlier extra params are dropped. With no variables from
        // the reply, the list is empty rather than null.
        List<ActionStep.Variable> variables = new ArrayList<>();
        List<ActionStep.Variable> tlvDataVariables = ecrOperation.getSetVars();
        if (tlvDataVariables != null && !tlvDataVariables.isEmpty()) {
            variables.addAll(tlvDataVariables);
        }

        setExtraParams(variables);

        return ecrOperation;
    }

    @Override
    public WaitEcrCommand copy() {
        return new WaitEcrCommand(this);
    }

    @Override
    public long getTimeout() {
        // 5 * 60 * 1000 = 300000 ms, which is also the limit isTimedOut applies during the wait.
        return 5 * 60 * 1000;
    }

}
