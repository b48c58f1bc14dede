/*
 * Runs as an Android service that exposes payment operations to a client app through
 * ServerEndpoint. onStartCommand records the client app to return to and sets up the certificate
 * chain and RKL-backed cipher once. It then registers a TransactionHandler whose sale, void,
 * refund, balance and reconciliation handlers all go through execute. execute brings the payment
 * activity forward and stores the request as the ECR command in AbstractLogic. It polls until an
 * ECR result appears, turns it into the matching protocol response, then clears the shared state,
 * closes the activity and relaunches the client app. Separately, onCreate initialises
 * AbstractLogic and restarts the ECR on a background thread.
 */
package com.sdk.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.ConfigException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.error.ProtocolException;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.exchange.ServerEndpoint;
import com.torrovik.asap.exchange.TransactionHandler;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.sdk.R;
import com.sdk.common.entities.TransactionResponse;
import com.sdk.common.messages.aria.commands.ItemParams;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.utils.DateFormatter;
import com.sdk.common.utils.SafeParser;

import java.util.Date;

public class CashboxService extends Service {

    private static final String TAG = CashboxService.class.getCanonicalName();
    /**
     * Intent extra keys read in onStartCommand. A caller starting the service passes the client
     * package, and optionally an activity, under these names.
     */
    private static final String CLIENT_APP_PACKAGE = "CLIENT_APP_PACKAGE";
    private static final String CLIENT_APP_PACKAGE_ACTIVITY = "CLIENT_APP_PACKAGE_ACTIVITY";
    /**
     * Guards initServer so the chain and cipher are set once per service instance. It stays false
     * if initServer fails, so the next onStartCommand tries again.
     */
    private boolean inited = false;
    /**
     * Static, so the values outlive a single start request. Each is replaced only when a later
     * intent carries a non-null value, and is never cleared here.
     */
    public static String clientAppPackage;
    public static String clientAppPackageActivity;

    /**
     * Joins the hex certificates in order (terminal, then RKL, then root CA) into one string and
     * gives it to ServerEndpoint as the chain, then installs the cipher. If a certificate read or
     * setCertChain fails, it returns false before the key provider is set, and inited stays false.
     */
    private boolean initServer() {
        Log.d("ASAP_DEBUG_3", "CashboxService.initServer, time: " + System.currentTimeMillis());
        StringBuilder certChain = new StringBuilder();
        try {
            certChain.append(RklCertChecker.getTerminalCertHex(getApplicationContext()));
            certChain.append(RklCertChecker.getRklCertHex(getApplicationContext()));
            certChain.append(RklCertChecker.getRootCaCertHex(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            ServerEndpoint.getInstance(getApplicationContext()).setCertChain(certChain.toString());
        } catch (CertChainException e) {
            e.printStackTrace();
            return false;
        }

        // Each cipher call goes to the terminal crypto device's RKL with the application context.
        // Device exceptions are turned into the endpoint's own types: a key load failure becomes
        // KeyLoadException, and encrypt or decrypt failures become ProtocolException or
        // ConfigException.
        ServerEndpoint.getInstance(getApplicationContext()).setKeyProvider(new AsymmetricCipher() {
            @NonNull
            @Override
            public byte[] encrypt(byte[] data) throws KeyLoadException, ProtocolException {
                try {
                    return AbstractTerminal.getInstance()
                            .getCryptoDevice()
                            .getRKL()
                            .encrypt(getApplicationContext(), data);
                } catch (LoadPrivateKeyException e) {
                    throw new KeyLoadException("TerminalSigner: Cannot load terminal decrypted private key");
                } catch (EncryptException e) {
                    throw new ProtocolException("TerminalSigner: Cannot encrypt data with terminal private key");
                }
            }

            @NonNull
            @Override
            public byte[] decrypt(byte[] data) throws KeyLoadException, ConfigException {
                try {
                    return AbstractTerminal.getInstance()
                            .getCryptoDevice()
                            .getRKL()
                            .decrypt(getApplicationContext(), data);
                } catch (LoadPrivateKeyException e) {
                    throw new KeyLoadException("TerminalSigner: Cannot load terminal decrypted private key");
                } catch (DecryptException e) {
                    throw new ConfigException("TerminalSigner: Cannot decrypt data with terminal private key");
                }
            }
        });

        // Reached only after both the chain and the key provider are in place.
        inited = true;

        return true;
    }

    /**
     * Registers the handler that ServerEndpoint calls for incoming requests. Each of the five
     * transaction handlers blocks in execute until a result exists. The report and log handlers
     * return null without touching the ECR state.
     */
    private void startServer() {
        Log.d("ASAP_DEBUG_2", "SERVER_START");
        Log.d("ASAP_DEBUG_3", "CashboxService.startServer, time: " + System.currentTimeMillis());
        ServerEndpoint.getInstance(getApplicationContext()).setAuthContext(new TransactionHandler() {
            @Override
            public SaleResponse handleSale(SaleRequest request) {
                return execute(request);
            }

            @Override
            public VoidResponse handleVoid(VoidRequest request) {
                return execute(request);
            }

            @Override
            public RefundResponse handleRefund(RefundRequest request) {
                return execute(request);
            }

            @Override
            public BalanceResponse handleBalance(BalanceRequest request) {
                return execute(request);
            }

            @Override
            public ReconciliationResponse handleReconciliation(ReconciliationRequest request) {
                return execute(request);
            }

            @Override
            public ReportResponse handleReport(ReportRequest request) {
                return null;
            }

            @Override
            public LogResponse handleLog(LogRequest request) {
                return null;
            }

        });
    }

    /**
     * Starts the activity class from ResourceConfig out of a service context, which needs
     * FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP reuses the instance if it is already on top. A boolean
     * extra set to true is keyed by the resource suffix.
     */
    private void moveActivityToFront() {
        Intent intent = new Intent(this, ResourceConfig.getResourceClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ResourceConfig.getResourceSuffix(), true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends a process-local broadcast whose action is ResourceConfig's resource type. Only
     * receivers registered with LocalBroadcastManager for that action get it, and the call does
     * not wait for them.
     */
    private void finishActivity() {
        Intent intent = new Intent(ResourceConfig.getResourceType());
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    /**
     * Returns the user to the app that started the service. With no stored package it does
     * nothing. With a package but no activity it uses the package manager's launch intent;
     * otherwise it targets the named activity directly. Exceptions are printed and swallowed, so
     * execute still returns its response.
     */
    private void moveClientAppToFront() {
        try {
            if (clientAppPackage == null || clientAppPackage.isEmpty()) {
                return;
            }
            if (clientAppPackageActivity == null || clientAppPackageActivity.isEmpty()) {
                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(clientAppPackage);
                if (intent != null) {
                    // Clears the launch intent's package field; the component it names is kept.
                    intent.setPackage(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                getApplicationContext().startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClassName(clientAppPackage, clientAppPackageActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getApplicationContext().startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns each request type into ItemParams, stores them as the ECR command and blocks in
     * transaction until a result arrives. Afterwards the command, result and activity are cleared
     * under the lock, so the next request starts from empty state. A request of any other type
     * skips the transaction and returns null, but still runs the cleanup and app switching.
     */
    private <T_RESPONSE extends Response> T_RESPONSE execute(Request request) {

        // Runs before the command is stored, so the activity is already being launched when the
        // logic layer sees the command.
        moveActivityToFront();

        T_RESPONSE response = null;
        // Void and refund also carry the transaction number. Balance has no amount, and
        // reconciliation carries only the operation code.
        if (request instanceof SaleRequest) {
            SaleRequest r = (SaleRequest) request;
            ItemParams params = new ItemParams(
                    r.getAmount(),
                    r.getCurrency(),
                    r.getOperationCode()
            );
            // The ECR command is how the request reaches the logic layer. It is set before
            // transaction, which then clears any earlier result and waits for a new one.
            AbstractLogic.getInstance().setECRCommand(params);
            response = (T_RESPONSE) transaction(TransactionType.SALE);
        } else if (request instanceof VoidRequest) {
            VoidRequest r = (VoidRequest) request;
            ItemParams params = new ItemParams(
                    r.getAmount(),
                    r.getCurrency(),
                    r.getTrxNumber(),
                    r.getOperationCode()
            );
            AbstractLogic.getInstance().setECRCommand(params);
            response = (T_RESPONSE) transaction(TransactionType.VOID);
        } else if (request instanceof RefundRequest) {
            RefundRequest r = (RefundRequest) request;
            ItemParams params = new ItemParams(
                    r.getAmount(),
                    r.getCurrency(),
                    r.getTrxNumber(),
                    r.getOperationCode()
            );
            AbstractLogic.getInstance().setECRCommand(params);
            response = (T_RESPONSE) transaction(TransactionType.REFUND);
        } else if (request instanceof BalanceRequest) {
            BalanceRequest r = (BalanceRequest) request;
            ItemParams params = new ItemParams(
                    r.getCurrency(),
                    r.getOperationCode()
            );
            AbstractLogic.getInstance().setECRCommand(params);
            response = (T_RESPONSE) transaction(TransactionType.BALANCE);
        } else if (request instanceof ReconciliationRequest) {
            ReconciliationRequest r = (ReconciliationRequest) request;
            ItemParams params = new ItemParams(
                    r.getOperationCode()
            );
            AbstractLogic.getInstance().setECRCommand(params);
            response = (T_RESPONSE) transaction(TransactionType.RECONCILIATION);
        }

        // Cleanup runs inside lock, like the result reads in waitEcrResult, so all changes to the
        // shared ECR state go through the same locking.
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRCommand(null);
            AbstractLogic.getInstance().setECRResult(null);
            AbstractLogic.getInstance().setActivity(null);
        });
        // The payment activity is told to finish before the client app is brought forward.
        finishActivity();
        moveClientAppToFront();
        return response;
    }

    /**
     * Clears any previous ECR result under the lock, so a leftover from an earlier request is not
     * taken as this one's. It then waits for a new result. Success comes from the result's flag,
     * and the error reason from its extra info through fromError.
     */
    private Response transaction(TransactionType type) {
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRResult(null);
        });
        TransactionResponse result = waitEcrResult();
        Response response = null;
        // Taken once, after the result has arrived, and shared by whichever builder runs. The
        // device time stamp therefore marks when the response was built, not when the request came
        // in.
        long date = new Date().getTime();
        switch (type) {
            case SALE:
                response = getSaleResponse(result, date);
                break;
            case VOID:
                response = getVoidResponse(result, date);
                break;
            case REFUND:
                response = getRefundResponse(result, date);
                break;
            case BALANCE:
                response = getBalanceResponse(result, date);
                break;
            case RECONCILIATION:
                response = getReconciliationResponse(result, date);
                break;
            default:
                return response;
        }
        response.setSuccess(result.isFlagged());
        response.setErrorReason(fromError(result.getExtraInfo()));
        return response;
    }

    /**
     * The sale mapping is the fullest. It alone carries host date time, masked PAN and read type,
     * taken from the entry mode. Currency, amount, entry mode and transaction code arrive as
     * strings and are turned into ints through SafeParser.parseIntOrZero.
     */
    private SaleResponse getSaleResponse(TransactionResponse result, long date) {
        SaleResponse response = new SaleResponse();
        response.setRespCode(result.getResponseCode());
        response.setPrintData(result.getExtraData());
        response.setExtDeviceId(result.getTerminalId());
        response.setMerchantId(result.getMerchantId());
        response.setHostDateTime(result.getHostTime());
        response.setPan(result.getMaskedPan());
        response.setUniqTrxNumber(result.getInvoice());
        response.setTrxStatus(result.getResponseDescription());
        response.setUUID(result.getUuid());
        response.setRefNumber(result.getRetrievalReference());
        response.setCurrency(SafeParser.parseIntOrZero(result.getCurrency()));
        response.setAmount(SafeParser.parseIntOrZero(result.getAmount()));
        response.setReadType(SafeParser.parseIntOrZero(result.getEntryMode()));
        response.setOperationCode(SafeParser.parseIntOrZero(result.getTransactionCode()));
        // Device date time is the formatted date and formatted time of the same millisecond value
        // joined by one space. Every builder below uses the same pattern.
        response.setExtDeviceDateTime(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
        return response;
    }

    /**
     * Same fields as sale, minus host time, PAN and read type. The retrieval reference is still
     * passed on as refNumber.
     */
    private VoidResponse getVoidResponse(TransactionResponse result, long date) {
        VoidResponse response = new VoidResponse();
        response.setRespCode(result.getResponseCode());
        response.setPrintData(result.getExtraData());
        response.setExtDeviceId(result.getTerminalId());
        response.setMerchantId(result.getMerchantId());
        response.setUniqTrxNumber(result.getInvoice());
        response.setTrxStatus(result.getResponseDescription());
        response.setCurrency(SafeParser.parseIntOrZero(result.getCurrency()));
        response.setAmount(SafeParser.parseIntOrZero(result.getAmount()));
        response.setOperationCode(SafeParser.parseIntOrZero(result.getTransactionCode()));
        response.setExtDeviceDateTime(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
        response.setUUID(result.getUuid());
        response.setRefNumber(result.getRetrievalReference());
        return response;
    }

    /**
     * Same as the void mapping except that no reference number is set.
     */
    private RefundResponse getRefundResponse(TransactionResponse result, long date) {
        RefundResponse response = new RefundResponse();
        response.setRespCode(result.getResponseCode());
        response.setPrintData(result.getExtraData());
        response.setExtDeviceId(result.getTerminalId());
        response.setMerchantId(result.getMerchantId());
        response.setUniqTrxNumber(result.getInvoice());
        response.setTrxStatus(result.getResponseDescription());
        response.setCurrency(SafeParser.parseIntOrZero(result.getCurrency()));
        response.setAmount(SafeParser.parseIntOrZero(result.getAmount()));
        response.setOperationCode(SafeParser.parseIntOrZero(result.getTransactionCode()));
        response.setExtDeviceDateTime(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
        response.setUUID(result.getUuid());
        return response;
    }

    /**
     * Balance carries no terminal id, merchant id or transaction number. Its amount is whatever
     * amount string the result holds, parsed to an int.
     */
    private BalanceResponse getBalanceResponse(TransactionResponse result, long date) {
        BalanceResponse response = new BalanceResponse();
        response.setRespCode(result.getResponseCode());
        response.setPrintData(result.getExtraData());
        response.setTrxStatus(result.getResponseDescription());
        response.setCurrency(SafeParser.parseIntOrZero(result.getCurrency()));
        response.setAmount(SafeParser.parseIntOrZero(result.getAmount()));
        response.setOperationCode(SafeParser.parseIntOrZero(result.getTransactionCode()));
        response.setExtDeviceDateTime(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
        response.setUUID(result.getUuid());
        return response;
    }

    /**
     * Reconciliation gets identifiers, status and print data, but no amount, currency or UUID.
     */
    private ReconciliationResponse getReconciliationResponse(TransactionResponse result, long date) {
        ReconciliationResponse response = new ReconciliationResponse();
        response.setRespCode(result.getResponseCode());
        response.setPrintData(result.getExtraData());
        response.setExtDeviceId(result.getTerminalId());
        response.setMerchantId(result.getMerchantId());
        response.setUniqTrxNumber(result.getInvoice());
        response.setTrxStatus(result.getResponseDescription());
        response.setOperationCode(SafeParser.parseIntOrZero(result.getTransactionCode()));
        response.setExtDeviceDateTime(DateFormatter.formatDate(date) + " " + DateFormatter.formatTime(date));
        return response;
    }

    // Polls until the ECR result has been set, returning a copy of it.
    private TransactionResponse waitEcrResult() {
        TransactionResponse result;
        while (true) {
            // The new TransactionResponse is built from the shared result inside lockWithResult,
            // so reading the shared result and constructing the new object happen under the same
            // lock.
            result = AbstractLogic.getInstance().lockWithResult(() -> {
                TransactionResponse ecrResult = AbstractLogic.getInstance().getECRResult();
                if (ecrResult != null) {
                    return new TransactionResponse(ecrResult);
                }
                return null;
            });
            if (result != null) {
                return result;
            } else {
                try {
                    // Checks every 50 ms with no upper limit, so the request thread stays in this
                    // loop until the logic layer sets a result.
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and stays in the loop rather than returning.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Compares the whole extra-info string. "2000" gives CANCELLED_BY_USER_OR_USER_TIMEOUT,
     * "2000001" gives REFUSED_BY_HOST and "0" gives NO_ERROR. Anything else gives
     * REFUSED_BY_TERMINAL, including null, since equals is called on the literal.
     */
    private ErrorReason fromError(String errorDescription) {
        if ("2000".equals(errorDescription))
            return ErrorReason.CANCELLED_BY_USER_OR_USER_TIMEOUT;
        else if ("2000001".equals(errorDescription))
            return ErrorReason.REFUSED_BY_HOST;
        else if ("0".equals(errorDescription))
            return ErrorReason.NO_ERROR;
        else
            return ErrorReason.REFUSED_BY_TERMINAL;

    }

    /**
     * On API 26 and above, creates a notification channel named by the app_name_service string and
     * promotes the service to the foreground with a notification on that channel; on older
     * versions no notification is posted. On a thread named CB_onCreate, it then initialises the
     * logic with no activity and terminal init set, and stops the ECR before starting it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("CashboxService_Event", "onCreate");
        Log.d("ASAP_DEBUG_3", "CashboxService.onCreate, time: " + System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = getString(R.string.app_name_service);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelId);
            // A null sound makes notifications on this channel silent.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name_service))
                    .setContentText("TorroVik.POS");
            Notification notification1 = notification.build();
            startForeground(1313, notification1);
        }

        new Thread(() -> {
            AbstractLogic.getInstance().init(null, getApplicationContext(), true);
            AbstractLogic.getInstance().stopECR();
            AbstractLogic.getInstance().startECR();
        }, "CB_onCreate").start();
    }

    /**
     * Stops the ECR and shuts the endpoint down. The logic singleton is left in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CashboxService_Event", "onDestroy");
        Log.d("ASAP_DEBUG_3", "CashboxService.onDestroy, time: " + System.currentTimeMillis());
        AbstractLogic.getInstance().stopECR();
        ServerEndpoint.getInstance(getApplicationContext()).shutdown();
    }

    /**
     * Runs on every start request. It updates the stored client package and activity only for
     * extras that are present. While inited is false it runs initServer. When the endpoint reports
     * isAccepting, it registers the handlers on a new thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CashboxService_Event", "onStartCommand");
        Log.d("ASAP_DEBUG_3", "CashboxService.onStartCommand, time: " + System.currentTimeMillis());
        if (intent != null) {
            if (intent.getStringExtra(CLIENT_APP_PACKAGE) != null) {
                clientAppPackage = intent.getStringExtra(CLIENT_APP_PACKAGE);
            }
            if (intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY) != null) {
                clientAppPackageActivity = intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY);
            }
        }

        if (!inited) {
            initServer();
        }

        if (ServerEndpoint.getInstance(getApplicationContext()).isAccepting()) {
            new Thread(this::startServer).start();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns null, so the service cannot be bound; clients reach it through start intents and the
     * endpoint.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Selects which response builder transaction uses. There is one value for each request type
     * that execute handles.
     */
    private enum TransactionType {
        SALE, VOID, REFUND, BALANCE, RECONCILIATION
    }
}
