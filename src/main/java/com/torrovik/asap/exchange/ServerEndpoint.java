/*
 * Server side of a three-step INIT, AUTH and XCHG protocol. A process-wide instance registers a
 * receiver on the shared server transport, drops repeated raw messages, and hands each new one to
 * one worker thread, which parses it and routes it by head state. Each handler runs an exchange
 * object through fixed steps and replies over the transport. On success it caches the reply, so a
 * request carrying the same id is answered again from the cache. Four maps hold the sessions:
 * initKeys and authKeys lead from a received token to the init token, while initSessions and
 * authSessions hold SessionData objects that the two share.
 */
package com.torrovik.asap.exchange;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.DefaultAndroidTransport;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.crypto.CertificateChain2;
import com.torrovik.asap.crypto.RsaCipher;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.util.Base64Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

public class ServerEndpoint {
    private static final String TAG = "ServerEndpoint";
    static final String VERSION = "1.0";
    /**
     * 28,800,000 ms; an init session older than this, measured from its timestamp, is stale, and
     * AUTH or XCHG requests on it get the pending response.
     */
    private static final long INIT_TTL_MS = 1000 * 60 * 60 * 8; // 8 hours
    /**
     * Same 8-hour span, measured from the expiry stamp that a successful AUTH sets to the current
     * time, so it counts time since authentication.
     */
    private static final long AUTH_TTL_MS = 1000 * 60 * 60 * 8; // 8 hours
    /**
     * Created lazily by getInstance and never cleared, so reset keeps the same worker thread and
     * receiver.
     */
    private static ServerEndpoint INSTANCE = null;
    private RSAPrivateKey privateKey;
    private AsymmetricCipher keyProvider;
    /**
     * Single looper thread; received messages are processed on it in posting order, so the
     * handlers never overlap each other.
     */
    final HandlerThread workerThread = new HandlerThread("queue");
    private List<Certificate> certChain;

    /**
     * Maps the encrypted challenge produced by a successful INIT to its auth token; a retried INIT
     * looks up its head auth here.
     */
    private HashMap<String, String> initKeys = new HashMap<>();
    /**
     * Keyed by auth token; after AUTH the same SessionData objects also sit in authSessions.
     */
    private HashMap<String, SessionData> initSessions = new HashMap<>();

    /**
     * Keyed by the encrypted challenge of a successful AUTH; each value is the same object as the
     * init session.
     */
    private HashMap<String, SessionData> authSessions = new HashMap<>();
    /**
     * Maps that AUTH key back to the init auth token, so XCHG can check the init session's
     * freshness.
     */
    private HashMap<String, String> authKeys = new HashMap<>();
    /**
     * onData drops data while this is true; it starts true, setAuthContext or pause clear it, and
     * shutdown sets it again.
     */
    private boolean accepting = true;
    /**
     * Guards only the accepting flag.
     */
    private final Object lock = new Object();

    private InitExchange initHandler = new InitExchange();
    private AuthExchange authHandler = new AuthExchange();
    private ExchangeHandler exchangeHandler = new ExchangeHandler();
    /**
     * Passed to every XCHG dispatch; set through setAuthContext.
     */
    private TransactionHandler authContext;
    /**
     * Base64 texts of messages that were received but not yet dispatched successfully; an
     * identical message arriving in that span is dropped. onData and the worker both touch it, so
     * access synchronizes on the set itself.
     */
    HashSet<String> seenMessages = new HashSet<>();

    /**
     * The first call builds the endpoint, which starts the worker and registers the receiver;
     * later calls return that instance and ignore their context.
     */
    public static ServerEndpoint getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ServerEndpoint(context);
        }
        return INSTANCE;
    }

    /**
     * Runs on the worker thread. In INTENT mode the raw request XML is stored on the transport
     * before any reply is sent. A state other than the three handled here gets no reply.
     */
    final void dispatch(Context context, RequestWrapper request) throws AsapException {

        if (TransportHolder.getMode() == Transport.TransportMode.INTENT) {
            ((DefaultAndroidTransport) getTransport()).setClientData(request.toXmlString().getBytes());
        }

        switch (request.getHead().getState()) {
            case INIT:
                Log.d("PERFORMANCE, srv", "INIT, bgn:" + System.currentTimeMillis());
                handleInit(context, request);
                Log.d("PERFORMANCE, srv", "INIT, end:" + System.currentTimeMillis());
                break;
            case AUTH:
                Log.d("PERFORMANCE, srv", "AUTH, bgn:" + System.currentTimeMillis());
                handleAuth(context, request);
                Log.d("PERFORMANCE, srv", "AUTH, end:" + System.currentTimeMillis());
                break;
            case XCHG:
                Log.d("PERFORMANCE, srv", "XCHG, bgn:" + System.currentTimeMillis());
                handleExchange(context, request);
                Log.d("PERFORMANCE, srv", "XCHG, end:" + System.currentTimeMillis());
                break;
        }
    }

    private void handleInit(Context context, @NonNull RequestWrapper request) {

       Log.d("asap !!!!!!!!", "processingInit");

        // The handler is shared across requests, so it is reset and given the current chain and
        // key before each use.
        initHandler.reset();
        initHandler.setCertificates(certChain);
        initHandler.setConfig(this.keyProvider);

        initHandler.handleInit(request);
        // A header error is answered at once and leaves the maps untouched.
        if (initHandler.getErrorCode() != 0) {
            getTransport().send(context, initHandler.getResult().payload);
            return;
        }

        String challenge = request.getHead().getAuth();

        // A hit means the head auth matches an encrypted challenge stored by an earlier successful
        // INIT.
        String authToken = initKeys.get(request.getHead().getAuth());
        // same request id as the stored session: resend the stored init response
        if (hasInitSession(challenge) && isInitSessionFresh(authToken) && request.getHead().getId() == initSessions.get(authToken).getSequence()) {
            SessionData initSession = initSessions.get(authToken);
            getTransport().send(context, initSession.getPayload());
            return;
        }

        initHandler.handleChallenge(request);
        InitExchange.InitResult result = initHandler.getResult();
        // Only a successful challenge is cached; a failed one still replies but stores no session,
        // so its retry runs the challenge again.
        if (initHandler.getErrorCode() == 0) {
            initKeys.put(result.encryptedChallenge, result.authToken);
            initSessions.put(result.authToken, result.session);
        }
        getTransport().send(context, result.payload);
    }

    /**
     * Steps run in this order: header check, init freshness, AUTH verification against the init
     * session's certificates and key id, replay check, then the success reply. A stale or unknown
     * init token gets the pending response, not an error.
     */
    private void handleAuth(Context context, RequestWrapper request) {
        authHandler.reset();
        authHandler.setConfig(keyProvider);
        authHandler.setCertificates(certChain);

        authHandler.handleHeader(request);
        if (authHandler.getErrorCode() != 0) {
            getTransport().send(context, authHandler.getResult().body);
            return;
        }

        String authToken = request.getHead().getAuth();
        if (!isInitSessionFresh(authToken)) {
            getTransport().send(context, authHandler.buildPendingResponse(request));
            return;
        }

        // Not null here, because isInitSessionFresh returns true only for a present entry.
        SessionData initSession = initSessions.get(authToken);
        authHandler.setCertificates(initSession.getCertificates());
        authHandler.setSessionKey(initSession.getKeyId());

        authHandler.handleAuth(request);
        if (authHandler.getErrorCode() != 0) {
            getTransport().send(context, authHandler.getResult().body);
            return;
        }

        // The replay check comes after verification, so a resend must verify too; for example, if
        // id 7 already succeeded within the TTL, a resent id 7 gets the stored signature without
        // rebuilding it.
        if (isAuthSessionFresh(authToken) && request.getHead().getId() == initSession.getStatus()) {
            getTransport().send(context, initSession.getSignature());
            return;
        }

        authHandler.buildAuthSuccess(request);
        AuthExchange.AuthResult result = authHandler.getResult();
        if (authHandler.getErrorCode() == 0) {
            // The same SessionData goes into authSessions, so later changes show through both
            // maps; the expiry stamp is the current time, which isAuthSessionFresh measures
            // against.
            initSession.setSignature(result.body);
            initSession.setExpiry(System.currentTimeMillis());
            initSession.setStatus(request.getHead().getId());
            initSession.setUser(result.challenge);
            authSessions.put(result.encryptedChallenge, initSession);
            authKeys.put(result.encryptedChallenge, authToken);
        }

        getTransport().send(context, result.body);
    }

    /**
     * Like handleAuth: header check, init freshness, auth freshness, signature check with the
     * stored user as secret, replay check, then dispatch to authContext.
     */
    private void handleExchange(Context context, RequestWrapper request) {
        exchangeHandler.reset();
        exchangeHandler.handleHeader(request);
        if (exchangeHandler.getErrorCode() != 0) {
            getTransport().send(context, exchangeHandler.getResult().payload);
            return;
        }

        // check initSession not timed out
        String authToken = request.getHead().getAuth();
        // authSessions and authKeys share the key produced by AUTH; key is the init token, whose
        // initSessions entry is the same object as authSession.
        SessionData authSession = authSessions.get(authToken);
        String key = authKeys.get(authToken); // get key for session


        if (!isInitSessionFresh(key)) {
            getTransport().send(context, exchangeHandler.buildPendingResponse(request));
            return;
        }

        // check authSession not timed out
        if (!isAuthSessionFresh(key)) {
            getTransport().send(context, exchangeHandler.buildFailureResponse(request));
            return;
        }

        // The user stored at AUTH success becomes the secret before the signature is checked.
        exchangeHandler.setSecret(authSession.getUser());
        exchangeHandler.handleSigned(request);
        if (exchangeHandler.getErrorCode() != 0) {
            getTransport().send(context, exchangeHandler.getResult().payload);
            return;
        }

        // same exchangeId, retransmit
        if (hasExchangeResponse(authToken) && request.getHead().getId() == authSession.getRetries()) {
            getTransport().send(context, authSession.getNonce());
            return;
        }

        // On success the reply and its id are cached as nonce and retries, which the replay check
        // above reads.
        exchangeHandler.dispatch(request, authContext);
        ExchangeHandler.ExchangeResult result = exchangeHandler.getResult();
        if (exchangeHandler.getErrorCode() == 0) {
            authSession.setNonce(result.payload);
            authSession.setRetries(request.getHead().getId());
        }

        getTransport().send(context, result.payload);
    }

    /**
     * Two-step lookup: the received credential leads to a token, and that token must still have an
     * init session.
     */
    private boolean hasInitSession(String credentials) {
        String authToken = initKeys.get(credentials);
        return authToken != null && initSessions.containsKey(authToken);
    }

    private boolean isInitSessionFresh(String key) {
        SessionData session = initSessions.get(key);
        if (session == null) {
            return false;
        }
        // Age is measured from the session's own timestamp, so a replayed INIT does not extend it.
        long lifetimeMs = System.currentTimeMillis() - session.getTimestamp();
        return lifetimeMs <= INIT_TTL_MS;
    }

    /**
     * Reads expiry from initSessions, not authSessions; after AUTH both hold the same object.
     */
    private boolean isAuthSessionFresh(String key) {
        SessionData authSession;
        if (!initSessions.containsKey(key) || (authSession = initSessions.get(key)) == null) {
            return false;
        }
        return (System.currentTimeMillis() - authSession.getExpiry()) <= AUTH_TTL_MS;
    }

    /**
     * True once an XCHG on this session has succeeded and cached its reply.
     */
    private boolean hasExchangeResponse(String authToken) {
        SessionData session = authSessions.get(authToken);
        return session != null && session.getNonce() != null;
    }

    private ServerEndpoint(Context context) {
        // Started before the receiver is registered because onData needs its looper, and getLooper
        // returns null for an unstarted HandlerThread.
        workerThread.start();
        accepting = true;
        getTransport().receive(context, new DataReceiver(this, context));
    }

    /**
     * Written fully qualified because the imported crypto RsaCipher has the same simple name; this
     * replaces any earlier key provider.
     */
    public void setPrivateKey(@NonNull String privateKeyPem) throws KeyLoadException {
        this.privateKey = RsaCipher.parsePrivateKey2(privateKeyPem);
        this.keyProvider = new com.torrovik.asap.RsaCipher(this.privateKey);
    }

    public void setKeyProvider(@NonNull AsymmetricCipher keyProvider) {
        this.keyProvider = keyProvider;
        // Clears the parsed key so the two setters replace each other.
        this.privateKey = null;
    }

    public void setCertChain(@NonNull String pemCertChain) throws CertChainException {
        Log.d("asap !!!!!!!!", "setCertChain start");
        Log.d("asap !!!!!!!!", pemCertChain);

        // Read by every INIT and AUTH handler call.
        this.certChain = CertificateChain2.parseCertificates(pemCertChain);


        Log.d("asap !!!!!!!!", "setCertChain end");

    }

    /**
     * Takes effect only while accepting is true, then clears the flag, so a second call is ignored
     * until shutdown sets the flag again.
     */
    public void setAuthContext(TransactionHandler context) {
        if (!isAccepting()) {
            return;
        }
        synchronized (lock) {
            accepting = false;
        }
        authContext = context;
    }

    /**
     * Leaves accepting false, the same state setAuthContext leaves, and keeps the current context.
     */
    public void pause() {
        synchronized (lock) {
            accepting = false;
        }
    }

    /**
     * Sets the flag and stops the transport under the lock; onData drops data while the flag is
     * true.
     */
    public void shutdown() {
        synchronized (lock) {
            accepting = true;
            getTransport().stop();
        }
    }

    public boolean isAccepting() {
        synchronized (lock) {
            return accepting;
        }
    }

    /**
     * Clears the duplicate filter and all sessions. The chain list is cleared in place, so the
     * endpoint holds an empty chain until setCertChain runs again. The flag, the keys and the auth
     * context are not touched.
     */
    public void reset() {
        synchronized (seenMessages) {
            seenMessages.clear();
        }
        if (certChain != null) {
            certChain.clear();
        }
        initKeys.clear();
        initSessions.clear();
        authSessions.clear();
        authKeys.clear();
    }

    /**
     * Looked up on every call, so a transport swapped in the holder is used by the next reply.
     */
    public Transport getTransport() {
        return TransportHolder.ServerTransportHolder.getTransport();
    }

    /**
     * Transport callback that filters and queues raw bytes; all parsing happens on the worker.
     */
    class DataReceiver implements Transport.ReceiveCallback {

        final ServerEndpoint endpoint;
        final Context context;

        DataReceiver(ServerEndpoint endpoint, Context context) {
            this.endpoint = endpoint;
            this.context = context;
        }

        @Override
        public void onData(byte[] data) {
            if (endpoint.isAccepting()) {
                return;
            }
            // Identical bytes give identical Base64 text, so a retransmission that arrives while
            // the first copy is still queued or running is dropped.
            String encoded = Base64Codec.encode(data);
            synchronized (endpoint.seenMessages) {
                if (endpoint.seenMessages.contains(encoded)) {
                    return;
                }
                endpoint.seenMessages.add(encoded);
            }
            // A new Handler on the same looper still queues in arrival order.
            new Handler(endpoint.workerThread.getLooper()).post(new ReceiveTask(this, data));
        }

        class ReceiveTask implements Runnable {

            final DataReceiver callback;
            final byte[] data;

            ReceiveTask(DataReceiver callback, byte[] data) {
                this.callback = callback;
                this.data = data;
            }

            @Override
            public void run() {
                try {
                    RequestWrapper request = RequestWrapper.fromData(data);
                    callback.endpoint.dispatch(callback.context, request);
                    String encoded = Base64Codec.encode(data);
                    synchronized (callback.endpoint.seenMessages) {
                        callback.endpoint.seenMessages.remove(encoded);
                    }
                } catch (AsapException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
