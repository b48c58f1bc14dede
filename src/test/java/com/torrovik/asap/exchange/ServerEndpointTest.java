/*
 * Drives ServerEndpoint directly: each test builds a request the way the cashbox would, turns it
 * into XML bytes, passes it to dispatch and reads the single reply that lands in replies through
 * the client side of the TWO_POINT transport. Key material is made once per class; each test gets
 * a fresh endpoint and, for AUTH and XCHG, a session seeded under a token as INIT would leave it.
 * Signatures are Base64 SHA-256 over key plus body XML, and randoms travel RSA-encrypted with
 * PKCS#1 padding. The handler's call list shows which requests got past the checks.
 */
package com.torrovik.asap.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.crypto.TestPki;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.SaleResponse;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The terminal side's INIT/AUTH/XCHG handling. INIT with a chain that does not end in the
 * pinned root is refused; AUTH and XCHG run from behind that check on a session as INIT leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerEndpointTest {
    /**
     * Static and created lazily in setUp, so RSA key generation runs once per class.
     */
    private static TestPki server;
    private static TestPki client;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Raw reply bytes in arrival order; send expects exactly one new entry per dispatch.
     */
    private final List<byte[]> replies = new ArrayList<>();
    private final RecordingHandler handler = new RecordingHandler();
    private final List<String> calls = handler.calls;
    private ServerEndpoint endpoint;
    private Transport clientPipe;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new TestPki("terminal");
            client = new TestPki("cashbox");
        }
        // The mode is set before fresh so the new endpoint and the client transport fetched next
        // both use TWO_POINT.
        TransportHolder.setMode(Transport.TransportMode.TWO_POINT);
        endpoint = ServerSessions.fresh(context, server.chainPem(), server.privateKeyPem(), handler);
        clientPipe = TransportHolder.ClientTransportHolder.getTransport();
        // Captures every reply; tearDown passes null to drop this callback.
        clientPipe.receive(context, replies::add);
    }

    @After
    public void tearDown() {
        clientPipe.receive(context, null);
    }

    @Test
    public void initRefusesChainWithAnotherRootOrTooShortAndKeepsNoSession() throws Exception {
        // The cashbox chain ends in its own root, giving error 101; the reply still echoes Base64
        // of r1 as auth and the request id 1.
        byte[] r1 = random();
        ResponseWrapper foreignRoot = send(init(r1, client.chainPem(), 1));
        assertEquals(101, foreignRoot.getTail().getError());
        assertEquals(b64(r1), foreignRoot.getHead().getAuth());
        assertEquals(1, foreignRoot.getHead().getId());

        String leafOnly = com.torrovik.asap.crypto.CertificateChain2.toPemString(client.chain.subList(0, 1));
        // A chain holding only the leaf gets 102.
        assertEquals(102, send(init(random(), leafOnly, 2)).getTail().getError());

        // AUTH on any token then gets 100, showing the refused INITs stored no session.
        assertEquals(100, send(auth("any", random(), 3)).getTail().getError());
    }

    @Test
    public void authChecksSignAndRandomThenAnswersAndReplaysStoredReply() throws Exception {
        byte[] r2 = random();
        String token = b64(random());
        ServerSessions.seed(endpoint, token, b64(r2), client.chain);

        // Right random but signed with an unrelated key gives 300; right key but another random
        // gives 201. Neither failure blocks the valid id 5 that follows.
        assertEquals(300, send(auth(token, r2, b64(random()), 5)).getTail().getError());
        assertEquals(201, send(auth(token, random(), b64(r2), 5)).getTail().getError());

        ResponseWrapper ok = send(auth(token, r2, 5));
        byte[] stored = last();
        assertEquals(0, ok.getTail().getError());
        assertEquals(token, ok.getHead().getAuth());
        assertEquals(5, ok.getHead().getId());
        // The reply is signed with Base64 of r2 as key, and field 1001 decrypts with the cashbox
        // private key to a 16-byte random.
        assertEquals(sign(b64(r2), ok.xmlBody()), ok.getTail().getSign());
        byte[] r3 = rsa(Cipher.DECRYPT_MODE, client.leafKey.getPrivate(), Base64.getDecoder().decode(field(ok, 1001)));
        assertEquals(16, r3.length);

        // Resending the same id 5 yields a byte-identical reply, the stored one.
        send(auth(token, r2, 5));
        assertArrayEquals(stored, last());
    }

    @Test
    public void exchangeDispatchesByOperationCodeChecksSessionAndReplaysStoredReply() throws Exception {
        byte[] r2 = random();
        String token = b64(random());
        SessionData session = ServerSessions.seed(endpoint, token, b64(r2), client.chain);
        ResponseWrapper authReply = send(auth(token, r2, 5));
        String user = field(authReply, 1001);
        // user is field 1001 as sent (encrypted, Base64) and goes in the XCHG head; secret is
        // Base64 of its decryption and keys the signatures.
        String secret = b64(rsa(Cipher.DECRYPT_MODE, client.leafKey.getPrivate(), Base64.getDecoder().decode(user)));

        ResponseWrapper sale = send(xchg("0.1.26", user, secret, 10, new SaleRequest(1500, 643), false));
        assertEquals(0, sale.getTail().getError());
        assertEquals(sign(secret, sale.xmlBody()), sale.getTail().getSign());
        SaleResponse saleResponse = new FieldsDeserializer().deserialize(sale, SaleResponse.class);
        assertEquals(1500, saleResponse.getAmount());
        assertEquals("777", saleResponse.getAuthCode());
        assertTrue(saleResponse.isSuccess());

        ResponseWrapper balance = send(xchg("0.1.26", user, secret, 11, new BalanceRequest(643), false));
        byte[] stored = last();
        assertEquals(4200, new FieldsDeserializer().deserialize(balance, BalanceResponse.class).getAmount());
        // Repeating id 11 returns the stored bytes without a second handler call, hence two calls
        // in all.
        send(xchg("0.1.26", user, secret, 11, new BalanceRequest(643), false));
        assertArrayEquals(stored, last());
        assertEquals(2, calls.size());
        assertEquals("sale 1500 643", calls.get(0));
        assertEquals("balance 643", calls.get(1));

        // Each of the following is refused at id 12: bad signature 300, empty version 10, empty
        // user 11, id -1 13, unknown user 100.
        assertEquals(300, send(xchg("0.1.26", user, secret, 12, new SaleRequest(1, 643), true)).getTail().getError());
        assertEquals(10, send(xchg("", user, secret, 12, new SaleRequest(1, 643), false)).getTail().getError());
        assertEquals(11, send(xchg("0.1.26", "", secret, 12, new SaleRequest(1, 643), false)).getTail().getError());
        assertEquals(13, send(xchg("0.1.26", user, secret, -1, new SaleRequest(1, 643), false)).getTail().getError());
        assertEquals(100, send(xchg("0.1.26", b64(random()), secret, 12, new SaleRequest(1, 643), false)).getTail().getError());
        // 9 × 3,600,000 ms puts the session expiry nine hours back, answered 200.
        session.setExpiry(System.currentTimeMillis() - 9 * 3600_000L);
        assertEquals(200, send(xchg("0.1.26", user, secret, 12, new SaleRequest(1, 643), false)).getTail().getError());
        // Aging the timestamp the same way gives 100, as for an unknown user; the handler count
        // stays 2 throughout.
        session.setTimestamp(System.currentTimeMillis() - 9 * 3600_000L);
        assertEquals(100, send(xchg("0.1.26", user, secret, 12, new SaleRequest(1, 643), false)).getTail().getError());
        assertEquals(2, calls.size());
    }

    // --- requests as the cashbox builds them ---

    private RequestWrapper init(byte[] r1, String chainPem, int id) throws Exception {
        Body body = new Body(new FieldsSerializer().serialize(new InitRequest(chainPem)));
        // The signature is r1 encrypted with the cashbox private key, and the head carries r1 in
        // Base64.
        String signature = b64(rsa(Cipher.ENCRYPT_MODE, client.leafKey.getPrivate(), r1));
        return new RequestWrapper(new Head("0.1.26", b64(r1), ExchangeState.INIT, id), body, new Tail(signature));
    }

    private RequestWrapper auth(String token, byte[] r2, int id) throws Exception {
        return auth(token, r2, b64(r2), id);
    }

    /** AUTH carrying sent encrypted for the terminal, signed with signKey. */
    private RequestWrapper auth(String token, byte[] sent, String signKey, int id) throws Exception {
        // The random goes encrypted with the terminal's public key; the tail starts empty and is
        // filled once the body XML it signs exists.
        String encrypted = b64(rsa(Cipher.ENCRYPT_MODE, server.leafKey.getPublic(), sent));
        RequestWrapper request = new RequestWrapper(new Head("0.1.26", token, ExchangeState.AUTH, id),
                new Body(new FieldsSerializer().serialize(new AuthRequest(encrypted))), new Tail(""));
        request.getTail().setSign(sign(signKey, request.xmlBody()));
        return request;
    }

    private RequestWrapper xchg(String version, String user, String secret, int id, Object operation, boolean badSign) throws Exception {
        RequestWrapper request = new RequestWrapper(new Head(version, user, ExchangeState.XCHG, id),
                new Body(new FieldsSerializer().serialize(operation)), new Tail(""));
        // badSign appends "x" to the key, so the signature no longer matches.
        request.getTail().setSign(sign(badSign ? secret + "x" : secret, request.xmlBody()));
        return request;
    }

    private ResponseWrapper send(RequestWrapper request) throws Exception {
        int before = replies.size();
        // The round trip through XML bytes makes the endpoint parse the request as it would off
        // the wire; the next assertion requires dispatch to deliver its one reply before
        // returning.
        endpoint.dispatch(context, RequestWrapper.fromData(request.toXmlString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(before + 1, replies.size());
        return ResponseWrapper.fromResult(last());
    }

    private byte[] last() {
        return replies.get(replies.size() - 1);
    }

    private static String field(ResponseWrapper response, int code) {
        // Returns the data of the first field with the code and fails the test if there is none.
        for (Body.Field f : response.getBody().getFields()) {
            if (f.getCode() == code) return f.getData();
        }
        throw new AssertionError("no field " + code);
    }

    private static String sign(String key, String xmlBody) throws Exception {
        // Hashes key and body XML joined as UTF-8, so key "k" and body "<B/>" hash "k<B/>".
        return b64(MessageDigest.getInstance("SHA-256").digest((key + xmlBody).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        // With the 1024-bit test keys PKCS#1 v1.5 takes at most 128 − 11 = 117 bytes, so 16-byte
        // randoms fit.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] random() {
        // 16 bytes give a 24-character Base64 string.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
