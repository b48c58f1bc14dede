/*
 * Runs TerminalClient.request against a real ServerEndpoint over the TWO_POINT pipes, with both
 * sides seeded as after INIT, to check AUTH, XCHG, a fresh AUTH after the terminal rejects an
 * expired session, the fall back to INIT when the terminal has no session, chain pinning on both
 * ends, and RetrySender's resend timing. FakeTransport subclasses replace the pipes where a test
 * needs a scripted terminal.
 */
package com.torrovik.asap.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torrovik.asap.RsaCipher;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.crypto.TestPki;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.IncorrectChainException;
import com.torrovik.asap.error.TimeoutException;
import com.torrovik.asap.exchange.RecordingHandler;
import com.torrovik.asap.exchange.ServerEndpoint;
import com.torrovik.asap.exchange.ServerSessions;
import com.torrovik.asap.init.error.ResponseCodeException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.SaleResponse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TerminalClient.request over the SDK's TWO_POINT pipes to the terminal side, from behind
 * the INIT check; the pin refuses another root on both ends.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalClientTest {
    /**
     * Static and created lazily in setUp, so keys are generated once per class.
     */
    private static TestPki server;
    private static TestPki client;

    private final Application context = RuntimeEnvironment.getApplication();
    private final RecordingHandler handler = new RecordingHandler();
    /**
     * Shared client object; ClientSessions.afterInit resets it before putting it into a session
     * state.
     */
    private final TerminalClient terminalClient = TerminalClient.getInstance();
    private ServerEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new TestPki("terminal");
            client = new TestPki("cashbox");
        }
        TransportHolder.setMode(Transport.TransportMode.TWO_POINT);
        endpoint = ServerSessions.fresh(context, server.chainPem(), server.privateKeyPem(), handler);
        // Set again in every setUp, since each test may leave the client in another state.
        terminalClient.setPrivateKeyFromString(client.privateKeyPem());
    }

    private static String randomB64() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    public void requestAuthenticatesExchangesAndAuthenticatesAgainWhenTheTerminalAsks() throws Exception {
        String authRandom = randomB64();
        String token = randomB64();
        // Both sides get the same random and token, so the first request can go straight to AUTH;
        // the client receives a copy of the terminal chain.
        ServerSessions.seedInit(endpoint, token, authRandom, client.chain);
        ClientSessions.afterInit(terminalClient, authRandom, token, new ArrayList<>(server.chain));

        SaleResponse sale = terminalClient.request(context, new SaleRequest(1500, 643), SaleResponse.class);

        assertTrue(sale.isSuccess());
        assertEquals(1500, sale.getAmount());
        assertEquals(643, sale.getCurrency());
        assertEquals("777", sale.getAuthCode());
        // Checks that the transport started a service with the class name given here.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals("com.sdk.common.CashboxService", service.getComponent().getClassName());

        // The next XCHG is answered 200, so the client runs AUTH again and repeats the refund; the
        // handler still sees the refund only once.
        ServerSessions.expireAuth(endpoint, token);
        RefundResponse refund = terminalClient.request(context, new RefundRequest(200, 643), RefundResponse.class);

        assertEquals(200, refund.getAmount());
        assertEquals("00", refund.getRespCode());
        assertEquals("[sale 1500 643, refund 200]", handler.calls.toString());
        // AUTH, XCHG; then XCHG (answered 200), AUTH again, XCHG: each takes a new id.
        assertEquals(5, context.getSharedPreferences("ASAPPrefs", Context.MODE_PRIVATE).getInt("REQUEST_ID", 0));
    }

    @Test
    public void terminalWithoutSessionSendsClientBackToInitWhereAnotherRootIsRefused() throws Exception {
        // The terminal has no session under these random values, and certificates is set to the
        // cashbox chain, so the client's INIT carries a root the terminal refuses with 101.
        ClientSessions.afterInit(terminalClient, randomB64(), randomB64(), new ArrayList<>(server.chain));
        ClientSessions.set(terminalClient, "certificates", client.chain);

        try {
            terminalClient.request(context, new SaleRequest(1500, 643), SaleResponse.class);
            fail();
        } catch (ResponseCodeException e) {
            assertEquals("Init not successful, response code = 101", e.getMessage());
        }
        // The sale never reaches the handler.
        assertTrue(handler.calls.isEmpty());
    }

    @Test
    public void clientRefusesChainsWithAnotherRoot() throws Exception {
        try {
            // The client refuses the cashbox chain before sending anything.
            terminalClient.setCertificatesFromString(client.chainPem());
            fail();
        } catch (IncorrectChainException e) {
            assertEquals("Root certificate not whitelisted", e.getMessage());
        }

        // A terminal answering INIT with a chain under another root.
        Transport answering = new FakeTransport() {
            @Override
            public byte[] exchange(Context c, byte[] payload, long timeout) {
                try {
                    RequestWrapper request = RequestWrapper.fromData(payload);
                    // The answering chain, too, ends in a self-signed root, so InitExchange throws
                    // CertChainException; head fields echo the request's auth, state and id.
                    Body body = new Body(new FieldsSerializer().serialize(new InitResponse(server.chainPem(), randomB64())));
                    return new ResponseWrapper(new Head("1.0", request.getHead().getAuth(), request.getHead().getState(),
                            request.getHead().getId()), body, new ResponseTail("", 0, "")).toXmlString().getBytes();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        try {
            new InitExchange(4, 1000, 1).init(context, client.chain, new RsaCipher(client.bcPrivateKey()), answering);
            fail();
        } catch (CertChainException e) {
            assertEquals("Server certificate chain incorrect", e.getMessage());
        }
    }

    @Test
    public void retrySenderResendsUntilAnAnswerAndGivesUpAfterItsWindows() throws Exception {
        String reply = "<RSP><HEAD><ID>9</ID></HEAD><BODY/><TAIL><ERROR>0</ERROR></TAIL></RSP>";
        int[] sent = {0};
        Transport lateAnswer = new FakeTransport() {
            @Override
            public byte[] exchange(Context c, byte[] payload, long timeout) {
                // Pre-increment makes calls one and two return null and call three the reply, so
                // null counts as no answer and triggers a resend.
                return ++sent[0] < 3 ? null : reply.getBytes();
            }
        };
        assertEquals(9, new RetrySender(5000, 1, 10).sendWithRetries(context, "<REQ/>", lateAnswer).getHead().getId());
        assertEquals(3, sent[0]);

        Transport silent = new FakeTransport() {
            @Override
            public byte[] exchange(Context c, byte[] payload, long timeout) throws TimeoutException {
                try {
                    // Sleeping the full timeout makes each attempt use up its time; an interrupt
                    // is ignored.
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {
                }
                throw new TimeoutException();
            }
        };
        long started = System.currentTimeMillis();
        try {
            new RetrySender(50, 2, 10).sendWithRetries(context, "<REQ/>", silent);
            fail();
        } catch (TimeoutException e) {
            assertEquals("Timeout exception", e.getMessage());
        }
        // The elapsed time must be at least 100 ms, twice the 50 passed as the first argument.
        assertTrue(System.currentTimeMillis() - started >= 100);
    }

    /**
     * No-op send, receive and stop, so subclasses need only override exchange.
     */
    private abstract static class FakeTransport implements Transport {
        @Override
        public void send(Context context, byte[] payload) {
        }

        @Override
        public byte[] receive(Context context, ReceiveCallback callback) {
            return null;
        }

        @Override
        public void stop() {
        }
    }
}
