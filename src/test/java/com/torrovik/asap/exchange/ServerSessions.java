package com.torrovik.asap.exchange;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Test access to the terminal side from behind the INIT check: a fresh ServerEndpoint and
 * sessions in the state a successful INIT leaves.
 */
public final class ServerSessions {

    /**
     * Drops the process-wide endpoint, so the next one binds to the current transport mode.
     */
    public static ServerEndpoint fresh(Context context, String chainPem, String keyPem, TransactionHandler handler) throws Exception {
        Field instance = ServerEndpoint.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        ServerEndpoint old = (ServerEndpoint) instance.get(null);
        if (old != null) {
            old.shutdown();
            old.workerThread.quitSafely();
            instance.set(null, null);
        }
        ServerEndpoint endpoint = ServerEndpoint.getInstance(context);
        endpoint.setCertChain(chainPem);
        endpoint.setPrivateKey(keyPem);
        endpoint.setAuthContext(handler);
        return endpoint;
    }

    /**
     * The session INIT stores under authToken (Base64 of Random 2 encrypted for the client):
     * sessionKey is Base64 of Random 2, clientChain the client's chain.
     */
    static SessionData seed(ServerEndpoint endpoint, String authToken, String sessionKey, List<Certificate> clientChain) throws Exception {
        SessionData session = new SessionData();
        session.setKeyId(sessionKey);
        session.setTimestamp(System.currentTimeMillis());
        session.setCertificates(clientChain);
        initSessions(endpoint).put(authToken, session);
        return session;
    }

    public static void seedInit(ServerEndpoint endpoint, String authToken, String sessionKey, List<Certificate> clientChain) throws Exception {
        seed(endpoint, authToken, sessionKey, clientChain);
    }

    /**
     * Makes the AUTH of the session under authToken older than the 8 hours the terminal accepts.
     */
    public static void expireAuth(ServerEndpoint endpoint, String authToken) throws Exception {
        initSessions(endpoint).get(authToken).setExpiry(System.currentTimeMillis() - 9 * 3600_000L);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SessionData> initSessions(ServerEndpoint endpoint) throws Exception {
        Field field = ServerEndpoint.class.getDeclaredField("initSessions");
        field.setAccessible(true);
        return (Map<String, SessionData>) field.get(endpoint);
    }
}
