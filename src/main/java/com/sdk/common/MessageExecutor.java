package com.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.TransactionResponse;
import com.sdk.common.error.code.NetworkErrorCode;
import com.sdk.common.exception.SdkException;
import com.sdk.common.messages.aria.commands.EcrReceiptCommand;
import com.sdk.common.messages.aria.commands.LoadKlkCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.common.ServerResponse;
import com.sdk.common.messages.terminal.CertificateMessage;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.messages.terminal.TerminalStatusMessage;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.common.services.exception.NotInitializedException;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.ErrorFormBuilder;
import com.sdk.common.utils.database.preferences.endpoint.EndpointStore;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPreferences;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ejecuta los mensajes y se comunica con un servidor.
 */
public class MessageExecutor implements Runnable {
    /**
     * Set while executing. stop() clears it and the worker only notices at its next check.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;
    private CompletionListener callback;
    private PowerManager.WakeLock wakeLock;
    /**
     * Weak references, so the executor does not keep the context or activity alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<Activity> activityRef;
    private String lastResponseData = "";

    public MessageExecutor(Context context, Activity activity) {
        contextRef = new WeakReference<>(context);
        activityRef = new WeakReference<>(activity);
    }

    /**
     * @return si no esta ejecutando
     */
    private boolean isRunning() {
        // Returns true when stopped, so each !isRunning() in this class means "still executing".
        return !running.get();
    }

    /**
     * Ejecuta los mensajes.
     */
    private void executeMessages() {
        // Each round starts a new exchange with a fresh status message and removes the card when
        // it ends, including after errors.
        while (!isRunning()) {
            TerminalStatusMessage statusMessage = TerminalStatusMessage.create2(contextRef.get());

            List<TerminalMessage> messages = new ArrayList<>();
            messages.add(statusMessage);

            ServerResponse serverResponse;
            AbstractCommand lastCommand = null;
            // Only the first request of a round may fall back to the offline flow or clear the
            // stored endpoint.
            boolean initialRequest = true;

            while (!isRunning()) {
                showProcessingForm();

                serverResponse = null;
                TerminalMessage lastMsg = getLastResponse(messages);

                try {
                    // In flow mode the response comes from the local database, keyed by the last
                    // message sent and last command received.
                    if (ExecFlowPreferences.getInstance().isFlow(contextRef.get())) {
                        //Usar database si flujo
                        serverResponse = ExecFlowDatabase.getInstance().getResponseMessage(contextRef.get(), lastMsg, lastCommand);
                    } else {
                        serverResponse = AriaFileService.getInstance().sendMessages(messages);
                    }

                } catch (NotInitializedException e) {
                    showErrorForm(e);
                    // Ends the whole executor, not just this round.
                    return;
                } catch (SdkException e) {
                    //Usar database si flujo
                    if (initialRequest && ExecFlowDatabase.getInstance().haveOfflineFlow()) {
                        serverResponse = ExecFlowDatabase.getInstance().getResponseMessage(contextRef.get(), lastMsg, lastCommand);
                    } else if (AbstractLogic.getInstance().isECR()) {
                        // In ECR mode the user is asked to retry. Cancelling locks the terminal
                        // with a receipt.
                        serverResponse = retryWithUserPrompt(e, () -> AriaFileService.getInstance().sendMessages(messages), this::lockWithReceipt);

                    } else {
                        showErrorForm(e);
                    }
                }

                if (initialRequest) {
                    initialRequest = false;

                    // The stored endpoint is cleared only after a successful first response, and
                    // only when the status message carried one.
                    if (statusMessage.getEndpoint() != null && serverResponse != null && serverResponse.getSuccess()) {
                        EndpointStore.getInstance().clear(contextRef.get());
                    }
                }

                //si exec flow obtener ultimo comando
                if (ExecFlowPreferences.getInstance().isFlow(contextRef.get())) {
                    lastCommand = getLastCommand(serverResponse);
                }

                // True means results were produced and are sent in the next request.
                if (processResponse(serverResponse, messages)) {
                    continue;
                }

                // If stopped with results pending, they are sent once outside flow mode, and any
                // error is ignored.
                if (isRunning() && !messages.isEmpty()) {

                    try {
                        if (!ExecFlowPreferences.getInstance().isFlow(contextRef.get())) {
                            showProcessingForm();
                            AriaFileService.getInstance().sendMessages(messages);
                        }
                    } catch (Exception ignore) {
                    }
                }

                break;
            }

            AbstractLogic.getInstance().removeCard("");
        }
    }

    /**
     * Obtener el ultimo mensaje enviado.
     *
     * @param messages Mensajes
     * @return el ultimo mensaje enviado.
     */
    private TerminalMessage getLastResponse(List<TerminalMessage> messages) {

        if (messages != null && !messages.isEmpty()) {
            return messages.get(messages.size() - 1);

        }
        return null;

    }

    /**
     * Obtener el ultimo comando pedido.
     *
     * @param serverResponse respuesta del servidor
     * @return el ultimo comando recibido.
     */
    private AbstractCommand getLastCommand(ServerResponse serverResponse) {

        if (serverResponse != null && serverResponse.getBody() != null && !serverResponse.getBody().isEmpty()) {
            return serverResponse.getBody().get(serverResponse.getBody().size() - 1);
        }
        return null;

    }

    /**
     * Mostrar datos de error a usuario y reintentar
     *
     * @param e un error
     * @return la respuesta obtenida, o null.
     */
    private ServerResponse retryWithUserPrompt(
            ErrorCodeException e,
            ResponseSupplier responseSupplier,
            ErrorCallback errorCallback) {

        // Without a live activity no form can be shown, so this returns null without calling
        // errorCallback.
        if (activityRef == null || activityRef.get() == null) {
            return null;
        }

        // Up to 3 prompts. A form timeout triggers one resend. Cancel reports the error and stops.
        // Any other result, or an exception from the form or the resend, uses another attempt.
        // After 3 attempts it is reported as cancelled.
        for (int retry = 0; retry < 3; retry++) {
            FormResult formResult;
            try {
                formResult = AbstractLogic.getInstance().showForm(
                        303, buildErrorOptions(e), 10000L);

                // A form that timed out carries no code; it resends like the retry button (2002).
                if (formResult.isExpiredTimeout()
                        || ErrorCode.CommonError.ERROR_USER_TIMEOUT.getStringValue().equals(formResult.getErrorCode())) {
                    return responseSupplier.get();

                } else if (formResult.getErrorCode().equals(ErrorCode.CommonError.ERROR_USER_CANCELLED.getStringValue())) {
                    errorCallback.onError(formResult.getErrorCode());
                    return null;

                }
            } catch (Exception ignored) {
            }
        }

        errorCallback.onError(ErrorCode.CommonError.ERROR_USER_CANCELLED.getStringValue());

        return null;
    }

    /**
     * Cerrar POS con recibo
     *
     * @param errorCode codigo de error
     */
    private void lockWithReceipt(String errorCode) {
        AbstractLogic.getInstance().removeCard("");

        AbstractLogic.getInstance().lock(() -> {
            TransactionResponse transactionResponse = new TransactionResponse(null);
            // Flagged only when the error code is "0".
            transactionResponse.setFlagged("0".equals(errorCode));

            transactionResponse.setExtraInfo(errorCode);
            transactionResponse.setExtraData(AbstractLogic.getInstance().getReceipt());

            AbstractLogic.getInstance().setECRResult(transactionResponse);
            AbstractLogic.getInstance().clearReceipt();
        });
    }

    /**
     * Mostrar datos de error a usuario
     *
     * @param e un error
     */
    private void showErrorForm(ErrorCodeException e) {
        AbstractLogic.getInstance().showForm(302, buildErrorOptions(e), 10000L);
    }

    /**
     * Construir las opciones del formulario de error
     *
     * @param e un error
     */
    private ArrayList<Option> buildErrorOptions(ErrorCodeException e) {
        String message;
        // Both branches replace "%1" in the translated "ERROR" text. HTTP errors show "HTTP " plus
        // the exception message, others the error code.
        if (e.getErrorCode() == NetworkErrorCode.HTTP_ERROR) {
            message = Translator.getInstance().get("ERROR").replace("%1", "HTTP " + e.getMessage());

        } else {
            message = Translator.getInstance().get("ERROR").replace("%1", e.getErrorCode().code());
        }

        ErrorOption errorOption = new ErrorOption(this, message);

        return new ArrayList<Option>() {{
            add(errorOption);
        }};
    }

    /**
     * Codigo a ejecutar para procesar la respuesta
     *
     * @param serverResponse respuesta del servidor
     * @param messages       mensajes
     * @return si hay mensajes para enviar al servidor
     */
    private boolean processResponse(ServerResponse serverResponse, List<TerminalMessage> messages) {
        // The list is reused: cleared here, then refilled with the results for the next request.
        messages.clear();

        //Si no hay respuesta o esta vacio.
        if (!hasResponseData(serverResponse)) {
            return false;
        }

        for (AbstractCommand command : serverResponse.getBody()) {

            // A null or NoOp command ends processing of the rest of the body.
            if (command == null || command instanceof NoOpCommand) {
                break;
            }

            if (requiresSignature(command)) {
                try {
                    command.getSignature();
                } catch (CryptoDeviceException e) {
                    new ErrorFormBuilder(e, 5000).show();
                    // Returning false means no further request is made from this response.
                    return false;
                }
            }

            // Gets the salt kept from the last CertificateMessage, which persists across rounds.
            // It is "" until one has been seen.
            if (command instanceof LoadKlkCommand) {
                ((LoadKlkCommand) command).getDetails().setExtra(lastResponseData);
            }

            if (isRunning()) {
                return false;
            }

            handleCommandSideEffects(command);

            TerminalMessage message;

            if (command instanceof ReadCardCommand) {
                // Card reading needs a live activity. This polls every 500 ms until one is set
                // through setActivity or the executor stops.
                while (true) {
                    if (activityRef.get() != null && !activityRef.get().isDestroyed()) {
                        message = command.execute(activityRef.get());
                        break;
                    }

                    if (isRunning()) {
                        return false;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                message = command.execute(contextRef.get());
            }

            // A null result ends processing without being added.
            if (message == null) {
                break;
            }

            Log.d("EXECUTE_MESSAGE", message.getClass().getSimpleName());

            if (requiresMac(command)) {
                try {
                    message.setMAC(message.calculateMAC());

                } catch (CryptoDeviceException e) {
                    // On MAC failure the error code is set on the message, so it is still sent and
                    // then ends the loop through hasError.
                    message.setErrorCode(e.getErrorCode());
                    new ErrorFormBuilder(e, 5000).show();

                }
            }

            if (message instanceof CertificateMessage) {
                lastResponseData = ((CertificateMessage) message).getSalt();
            }

            if (message instanceof ReadCardMessage && message.hasError()) {
                AbstractLogic.getInstance().removeCard(message.getErrorCode());
            }

            messages.add(message);

            //Si ocurrio un error, seguir al lado del servidor.
            if (message.hasError()) {
                break;
            }
        }

        //Si esta procesado
        if (serverResponse.isProcessed()) {
            return false;
        }

        //Si esta corriendo
        if (!isRunning()) {
            return !messages.isEmpty();
        }

        return false;
    }

    /**
     * @param str string
     * @return si es igual; falso si str es nulo.
     */
    private boolean equalsSafe(String str, String cmp) {
        return str != null && str.equals(cmp);
    }

    /**
     * Si la respuesta tiene datos.
     *
     * @param serverResponse respuesta del servidor
     * @return si la respuesta tiene datos
     */
    private boolean hasResponseData(ServerResponse serverResponse) {
        if (serverResponse == null || !serverResponse.getSuccess()) {
            return false;
        }

        //Si no hay comandos
        if (serverResponse.getBody() == null || serverResponse.getBody().isEmpty()) {
            return false;
        }

        //Si hay algo que mostrar
        return true;
    }

    /**
     * Efectos que se aplican antes de ejecutar el comando.
     *
     * @param command comando
     */
    private void handleCommandSideEffects(AbstractCommand command) {
        // The wake lock is held from card reading until a receipt command, or at most 120000 ms.
        if (command instanceof ReadCardCommand) {
            acquireWakeLock();
        }

        if (command instanceof EcrReceiptCommand) {
            releaseWakeLock();
        }
    }

    /**
     * Mostrar mensaje de Procesando.
     */
    private void showProcessingForm() {
        // Posted to the main looper, so it runs asynchronously relative to the worker.
        new Handler(Looper.getMainLooper()).post(() -> AbstractLogic.getInstance().showForm(104));
    }

    /**
     * @param command comando
     * @return si se debe obtener la firma del comando
     */
    private boolean requiresSignature(AbstractCommand command) {
        // These commands are executed without fetching a signature.
        return !(command.getCommand().equals("LOAD_KEYS") ||
                command.getCommand().equals("SEND_CERT") ||
                command.getCommand().equals("END_TRX") ||
                command.getCommand().equals("LOAD_KLK"));
    }

    /**
     * @param command comando
     * @return si se debe calcular el MAC de la respuesta
     */
    private boolean requiresMac(AbstractCommand command) {
        return !(command.getCommand().equals("SEND_CERT") || command.getCommand().equals("LOAD_KLK"));
    }

    /**
     * Adquirir un bloqueo para mantener el celular despierto.
     */
    private void acquireWakeLock() {
        // Any held lock is released first, so at most one is held.
        releaseWakeLock();

        String tag = ResourceConfig.getResourceName() + "::WakeLockTag";
        PowerManager powerManager = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire(120000L);
    }

    /**
     * Liberar el bloqueo para mantener el celular despierto.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void run() {
        // The callback runs whenever the loop ends, including after stop(), unless it was cleared.
        running.set(true);

        showProcessingForm();
        executeMessages();

        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Ejecutar los mensajes en lote
     *
     * @param callback listener
     */
    public void start(CompletionListener callback) {
        this.callback = callback;
        // Each call creates a new thread and does not stop one started earlier.
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Detiene la ejecucion de comandos
     *
     * @param clearCallback Limpiar el callback
     */
    public void stop(boolean clearCallback) {
        // Clearing the callback means the worker ends without notifying anyone.
        if (clearCallback) {
            this.callback = null;
        }
        running.set(false);
    }

    /**
     * Detiene la ejecucion de comandos, y establece un nuevo callback
     *
     * @param callback listener
     */
    public void stopWithCallback(CompletionListener callback) {
        this.callback = callback;
        running.set(false);
    }

    /**
     * Establecer un nuevo activity
     *
     * @param activity activity de formas
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Listener de finalizacion
     */
    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Funcion generica para obtener una repuesta
     */
    protected interface ResponseSupplier {
        ServerResponse get() throws NotInitializedException, SdkException;
    }

    /**
     * Listener de finalizacion por error.
     */
    protected interface ErrorCallback {
        void onError(String errorCode);
    }

}
