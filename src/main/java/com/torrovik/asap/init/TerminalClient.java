package com.torrovik.asap.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.RsaCipher;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.init.error.ChainException;
import com.torrovik.asap.init.error.ExchangeException;
import com.torrovik.asap.init.error.ResponseSignException;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.util.DebugLog;
import com.torrovik.asap.util.Preferences2;
import com.torrovik.asap.crypto.CertificateChain2;

import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Singleton client that talks to the card terminal's cashbox service.
 *
 * <h2>Protocol Phases:</h2>
 * <ol>
 *   <li><b>NEED_INIT:</b> initialization exchange with the client certificates</li>
 *   <li><b>NEED_AUTH:</b> authentication</li>
 *   <li><b>READY_XCHG:</b> request/response exchange</li>
 * </ol>
 *
 * <p>Only one request may run at a time; a concurrent call throws
 * {@link ExchangeException} with message "Other request in progress".
 *
 * @see Request
 * @see Response
 */
public class TerminalClient {

    /** Client library version */
    public static final String VERSION = "0.1.26";


    private static final String REQUEST_ID_KEY = "REQUEST_ID";
    /**
     * Init uses connectTimeout with EXCHANGE_RETRIES attempts and auth uses readTimeout with
     * RETRY_COUNT. Exchange uses the fixed RESPONSE_TIMEOUT_MS with MAX_ATTEMPTS, so the timeout
     * setters do not affect the exchange phase.
     */
    private static final int RETRY_COUNT = 3;
    private static final int MAX_ATTEMPTS = 3;
    private static final int RESPONSE_TIMEOUT_MS = 60_000;
    private static final int EXCHANGE_RETRIES = 3;
    private static final String CASHBOX_SERVICE = "com.sdk.common.CashboxService";

    /**
     * Created once at class load. All callers share one state machine, one set of credentials and
     * one busy flag.
     */
    private static final TerminalClient INSTANCE = new TerminalClient();

    private int connectTimeout = 50000;
    private int readTimeout = 50000;
    private String packageName = "com.torrovik.cardterminal";
    private List<Certificate> certificates;
    private RSAPrivateKey privateKey;
    /**
     * Built with a null key so signer is never null before a key or cipher is set.
     */
    private AsymmetricCipher signer = new RsaCipher(null);
    public static final String FINISH_ACTION = "com.torrovik.asap.client.ASAPClient." + "FINISH_ACTION";

    /**
     * Persists between calls, so a later request resumes from the phase the last one reached. Only
     * runInit, runAuth, runExchange and reset change it.
     */
    private State state = State.NEED_INIT;
    private List<Certificate> serverCertificates;
    private InitExchange.InitResult authContext;
    private AuthHandler.AuthResult authResult;
    private String clientPackage = "";
    private String clientActivity = "";
    /**
     * Read and written under lock. It stays set for the whole of request or getCertificates, and
     * the setters refuse to run while it is set.
     */
    private boolean busy;
    private final Object lock = new Object();

    private InitExchange authenticator;
    private AuthHandler authHandler;
    private ExchangeHandler exchangeHandler;

    /**
     * Returns the singleton instance of TerminalClient.
     *
     * @return TerminalClient instance
     */
    public static TerminalClient getInstance() {
        return INSTANCE;
    }

    private TerminalClient() {
    }

    /**
     * Gets the connection timeout in milliseconds.
     *
     * @return connection timeout in ms (default: 50000)
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Sets the connection timeout in milliseconds.
     *
     * @param connectTimeout timeout in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Gets the response read timeout in milliseconds.
     *
     * @return read timeout in ms (default: 50000)
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sets the response read timeout in milliseconds.
     *
     * @param readTimeout timeout in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Gets the target terminal application package name.
     *
     * @return terminal package name (default: "com.torrovik.cardterminal")
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Sets the target terminal application package name.
     *
     * @param packageName package name of the terminal app
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Sets the client application package passed to the cashbox service.
     *
     * @param clientPackage client app package
     */
    public void setClientPackage(String clientPackage) {
        this.clientPackage = clientPackage;
    }

    /**
     * Sets the client activity passed to the cashbox service.
     *
     * @param clientActivity client activity name
     */
    public void setClientActivity(String clientActivity) {
        this.clientActivity = clientActivity;
    }


    /**
     * Sets the client's certificate chain for authentication.
     *
     * <p>Certificates are validated before they are stored.
     *
     * @param certs certificate chain
     * @throws CertChainException if certificate chain is invalid
     * @throws ExchangeException  if another request is in progress
     */
    public void setCertificates(@NonNull List<Certificate> certs) throws CertChainException, ExchangeException {
        // Validates before taking the lock and stores only a validated chain; on failure the
        // previous chain stays in place.
        checkNotBusy();
        CertificateChain2.validateChain(certs);
        synchronized (lock) {
            this.certificates = certs;
        }
    }

    /**
     * Sets client certificates from a string.
     *
     * @param certificatesString encoded certificate chain
     * @throws CertChainException if parsing or validation fails
     * @throws ExchangeException  if another request is in progress
     */
    public void setCertificatesFromString(@NonNull String certificatesString) throws CertChainException, ExchangeException {
        checkNotBusy();
        synchronized (lock) {
            // If parsing throws, the previous chain is kept. If validation below fails, the chain
            // is cleared, so a bad string leaves no chain set.
            certificates = CertificateChain2.parseCertificates(certificatesString);
            // Validation re-throws exception on error, so we need to reset the certificates
            try {
                CertificateChain2.validateChain(certificates);
            } catch (CertChainException e) {
                certificates = null;
                throw e;
            }
        }
    }

    /**
     * Sets the RSA private key and creates the default cipher from it.
     *
     * @param privateKey RSA private key
     * @throws ExchangeException if another request is in progress
     */
    public void setPrivateKey(@NonNull RSAPrivateKey privateKey) throws ExchangeException {
        checkNotBusy();
        synchronized (lock) {
            this.privateKey = privateKey;
            // Update default RSA signer with new private key
            this.signer = new RsaCipher(privateKey);
        }
    }

    /**
     * Sets the private key from a string.
     *
     * @param privateKey encoded RSA private key
     * @throws KeyLoadException   if key parsing fails
     * @throws ExchangeException if another request is in progress
     */
    public void setPrivateKeyFromString(@NonNull String privateKey) throws KeyLoadException, ExchangeException {
        checkNotBusy();
        synchronized (lock) {
            // Parse key and validation re-throws exception on error, so we need to reset the key
            try {
                // On a parse failure the key is cleared, but signer keeps the cipher it had before
                // this call.
                this.privateKey = com.torrovik.asap.crypto.RsaCipher.parsePrivateKey2(privateKey);

                // Update default RSA signer with new private key
                this.signer = new RsaCipher(this.privateKey);
            } catch (KeyLoadException e) {
                this.privateKey = null;
                throw e;
            }
        }
    }

    /**
     * Sets a custom asymmetric cipher.
     *
     * @param cipher asymmetric cipher implementation
     * @throws ExchangeException if another request is in progress
     */
    public void setSigner(@NonNull AsymmetricCipher cipher) throws ExchangeException {
        checkNotBusy();
        synchronized (lock) {
            this.signer = cipher;
            // Clear private key since custom cipher is used
            this.privateKey = null;
        }
    }

    /**
     * Only checks that no request is in progress; the callback is not stored.
     *
     * @param callback transport callback
     * @throws ExchangeException if another request is in progress
     */
    public void checkCallback(Transport callback) throws ExchangeException {
        checkNotBusy();
    }

    /**
     * Sends a request to the terminal and returns the parsed response.
     *
     * <p>This method performs the complete ASAP protocol flow:
     * <ol>
     *   <li>Sends Init with certificates</li>
     *   <li>Performs authentication</li>
     *   <li>Exchanges the request and response</li>
     * </ol>
     *
     * <p>Phases that are already done are skipped.
     *
     * @param <T_RESPONSE> response type
     * @param context      Android context
     * @param request      request object
     * @param responseClass response class for deserialization
     * @return parsed response object
     * @throws AsapException if any error occurs
     */
    @SuppressWarnings("unchecked")
    public <T_RESPONSE extends Response> T_RESPONSE
    request(Context context, Request request, Class<T_RESPONSE> responseClass) throws AsapException {
        // Runs before the busy check, so the service is started even when this call then throws
        // for a concurrent request.
        startCashboxService(context);
        synchronized (lock) {
            if (busy) throw new ExchangeException("Other request in progress");
            busy = true;
        }

        try {
            // Each pass runs one phase and advances state. The loop ends only on a non-null
            // response or an exception. A sign error (code 100) sends it back to init and a chain
            // error (code 200) back to auth, so one call can repeat the handshake more than once.
            int inits = 0;
            do {
                T_RESPONSE response = null;

                switch (state) {
                    case NEED_INIT:
                        if (++inits > MAX_ATTEMPTS) throw new AsapException("Handshake failed: response signature error");
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "NEED_INIT, bgn:" + System.currentTimeMillis());
                        runInit(context);
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "NEED_INIT, end:" + System.currentTimeMillis());
                        break;
                    case NEED_AUTH:
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "NEED_AUTH, bgn:" + System.currentTimeMillis());
                        runAuth(context);
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "NEED_AUTH, end:" + System.currentTimeMillis());
                        break;
                    case READY_XCHG:
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "READY_XCHG, bgn:" + System.currentTimeMillis());
                        response = (T_RESPONSE) runExchange(context, request, responseClass);
                        DebugLog.logDebug(context, "PERFORMANCE, clt", "READY_XCHG, end:" + System.currentTimeMillis());
                        break;
                    default:
                        throw new AsapException("Critical error: client logic error.");
                }
                // A null response means runExchange moved state back to an earlier phase, so the
                // loop runs again.
                if (null != response) return response;
            } while (true);
        } finally {
            // Cleared on every exit, including exceptions. State is left at the phase that failed,
            // so the next call resumes there instead of starting from init.
            synchronized (lock) {
                busy = false;
            }
        }
    }

    /**
     * Launches the terminal application (Aria.POS) with the settings flag.
     *
     * @param context Android context
     */
    public void launchTerminalApp(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getPackageName());
        // Start app
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Set parameters: "SETTINGS"
            intent.putExtra("SETTINGS", true);
            context.startActivity(intent);
        }
        else Toast.makeText(context, "Cannot start Aria.POS", Toast.LENGTH_LONG).show();
    }

    private void runInit(Context context) throws AsapException {
        // Each phase takes a fresh id, so the phases of one request carry different ids. The auth
        // and exchange handlers reject a response whose id differs from their own.
        authenticator = new InitExchange(nextRequestId(context), getConnectTimeout(), EXCHANGE_RETRIES);
        authContext = authenticator.init(context, certificates, signer, getSecurityCallback());
        // State moves to NEED_AUTH only after init returns; if init throws, state stays NEED_INIT.
        serverCertificates = authContext.getCertificates();
        state = State.NEED_AUTH;
    }

    private void runAuth(Context context) throws AsapException {
        authHandler = new AuthHandler(nextRequestId(context), getReadTimeout(), RETRY_COUNT);
        try {
            authResult = authHandler.authenticate(context, authContext, signer, getSecurityCallback());
        } catch (ResponseSignException e) {
            state = State.NEED_INIT;
            return;
        }
        state = State.READY_XCHG;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private <T_RESPONSE extends Response> T_RESPONSE
    runExchange(Context context, Request request, Class<T_RESPONSE> responseClass) throws AsapException {
        exchangeHandler = new ExchangeHandler(nextRequestId(context), RESPONSE_TIMEOUT_MS, MAX_ATTEMPTS, responseClass);
        try {
            // Exceptions other than these two propagate and leave state at READY_XCHG.
            return (T_RESPONSE) exchangeHandler.exchange(context, request, authResult, getSecurityCallback());
        } catch (ResponseSignException e) {
            state = State.NEED_INIT;
        } catch (ChainException e) {
            state = State.NEED_AUTH;
        }
        // Null tells request to loop; state was already moved back above.
        return null;
    }

    private void checkNotBusy() throws ExchangeException {
        if (!isBusy()) return;
        throw new ExchangeException("Other request in progress");
    }

    private boolean isBusy() {
        synchronized (lock) {
            return busy;
        }
    }

    /**
     * Generates the next request ID, stored in preferences; wraps to 0 at Integer.MAX_VALUE.
     *
     * @param context Android context
     * @return next request ID
     */
    private int nextRequestId(Context context) {
        // The first call ever returns 1. Example: a stored 41 gives 42. A stored Integer.MAX_VALUE
        // - 1 increments to MAX_VALUE, which is replaced by 0, so MAX_VALUE is never issued and 0
        // is issued once per wrap.
        int requestId = Preferences2.getIntPref(context, REQUEST_ID_KEY, 0);
        ++requestId;
        if (requestId == Integer.MAX_VALUE) requestId = 0;
        Preferences2.putIntPref(context, REQUEST_ID_KEY, requestId);
        return requestId;
    }

    /**
     * Returns the internal transport implementation for communication.
     *
     * @return transport instance
     */
    private Transport getSecurityCallback() {
        return TransportHolder.ClientTransportHolder.getTransport();
    }

    /**
     * Resets the client to initial state (NEED_INIT).
     *
     * <p>This clears the server certificates, the authentication context and
     * the authentication result, and cancels the handlers.
     *
     * <p>Call this method to force re-initialization on the next request.
     */
    public void reset() {
        // Takes no lock and does not check busy, so it can be called while a request runs. Cancel
        // goes to whichever handler each phase last created.
        state = State.NEED_INIT;
        // Clears the list in place rather than dropping the reference.
        if (null != serverCertificates) serverCertificates.clear();
        if (null != authenticator) authenticator.cancel();
        if (null != authHandler) authHandler.cancel();
        if (null != exchangeHandler) exchangeHandler.cancel();
        authContext = null;
        authResult = null;
    }

    /**
     * Runs the init and auth phases if needed and returns the server certificates.
     *
     * @param context Android context
     * @return server certificate chain
     * @throws AsapException if any error occurs
     */
    public List<Certificate> getCertificates(Context context) throws AsapException {
        startCashboxService(context);
        synchronized (lock) {
            if (busy) throw new ExchangeException("Other request in progress");
            busy = true;
        }
        try {
            // Runs phases until READY_XCHG but never exchanges. A sign error in auth loops back
            // through init.
            int inits = 0;
            do {
                switch (state) {
                    case NEED_INIT:
                        if (++inits > MAX_ATTEMPTS) throw new AsapException("Handshake failed: response signature error");
                        runInit(context);
                        break;
                    case NEED_AUTH:
                        runAuth(context);
                        break;
                    case READY_XCHG:
                        break;
                    default:
                        throw new AsapException("Critical error: client logic error.");
                }
            } while (state != State.READY_XCHG);
            // Returns the server chain from the last init, passed through normalizeChain.
            return CertificateChain2.normalizeChain(serverCertificates);
        } finally {
            synchronized (lock) {
                busy = false;
            }
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void enableLogging(Context context) {
        Preferences2.putBooleanPref(context, "LOG_ENABLE", true);
    }

    public void disableLogging(Context context) {
        Preferences2.putBooleanPref(context, "LOG_ENABLE", false);
    }

    /**
     * Sends the finish broadcast.
     *
     * @param context Android context
     */
    public void sendFinishBroadcast(Context context) {
        Intent broadcast = new Intent();
        // The intent names no component or package; receivers must register for this exact action
        // string.
        broadcast.setAction(FINISH_ACTION);
        context.sendBroadcast(broadcast);
    }

    /**
     * Client protocol phase.
     */
    enum State {
        /** Waiting for initialization handshake */
        NEED_INIT,
        /** Performing authentication */
        NEED_AUTH,
        /** Ready to exchange requests/responses */
        READY_XCHG
    }


    public void startCashboxService(Context context){
        // Only the package comes from setPackageName; the service class name is fixed. The client
        // package and activity are sent as empty strings if never set.
        ComponentName cn = new ComponentName(getPackageName(), CASHBOX_SERVICE);
        Intent intent = new Intent();
        intent.putExtra("CLIENT_APP_PACKAGE", clientPackage);
        intent.putExtra("CLIENT_APP_PACKAGE_ACTIVITY", clientActivity);
        intent.setComponent(cn);
        // если версия Android >= 8.0
        if(Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);

    }

}
