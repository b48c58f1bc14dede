/*
 * Runs the AUTH step that follows the init phase and yields the keys for the exchange phase.
 * authenticate builds a signed XML request from the init result and sends it through a
 * RetrySender. It then passes the reply to parseAuthResponse, which checks the error code, the
 * echoed auth value, the request id and the signature before decrypting the exchange random with
 * the supplied cipher. The returned AuthResult holds that exchange random and its encrypted form,
 * and ExchangeHandler uses both to head and sign later requests.
 */
package com.torrovik.asap.init;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.Transport;
import com.torrovik.asap.crypto.Digest;
import com.torrovik.asap.crypto.RsaCipher;
import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.init.error.AuthException;
import com.torrovik.asap.init.error.ResponseCodeException;
import com.torrovik.asap.init.error.ResponseSignException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.DebugLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Performs the AUTH phase of the exchange.
 *
 * <p>The request carries the encrypted auth random from the init phase in its head and
 * the auth random encrypted with the public key of the first server certificate in its body.
 * Requests and responses are signed with a digest of the auth random followed by the XML body.
 * The encrypted exchange random of the response is decrypted with the client cipher.
 */
class AuthHandler {

    private static final String TAG = "AuthHandler";

    private static final long RETRY_INTERVAL_MS = 500;

    /**
     * Immutable pair: random is the decrypted exchange random re-encoded as Base64, and
     * encryptedRandom is the Base64 string exactly as the server sent it.
     */
    static class AuthResult {
        private final String random;
        private final String encryptedRandom;

        AuthResult(String authRandom, String encryptedAuthRandom) {
            this.random = authRandom;
            this.encryptedRandom = encryptedAuthRandom;
        }

        String getRandom() {
            return random;
        }

        String getEncryptedRandom() {
            return encryptedRandom;
        }
    }

    /**
     * Created once per handler, so cancel can stop whichever send is in progress.
     */
    private final RetrySender transport;
    /**
     * Written into the request head, and the response head must echo the same value or parsing
     * fails.
     */
    private final int id;


    AuthHandler(int requestId, long responseTimeoutMs, int maxAttempts) {
        id = requestId;
        this.transport = new RetrySender(responseTimeoutMs, maxAttempts, RETRY_INTERVAL_MS);
    }

    /**
     * The tail starts with an empty sign and is filled only after the body is final, because the
     * signature covers xmlBody(). The head repeats the encrypted auth random from init, while the
     * body carries a fresh RSA encryption of the same random under the server key.
     */
    private String buildAuthRequest(InitExchange.InitResult context) throws AsapException {
        String xchgRandom = context.getAuthRandom();
        String encryptedRandom = encryptChallenge(context);
        Head head = new Head(TerminalClient.VERSION, context.getEncryptedAuthRandom(), ExchangeState.AUTH, id);
        Body body = new Body(new FieldsSerializer().serialize(new AuthRequest(encryptedRandom)));
        Tail tail = new Tail("");
        RequestWrapper request = new RequestWrapper(head, body, tail);
        // The hash input is the Base64 text of the auth random, not its decoded bytes, followed by
        // the body XML, so the server must build the same string to verify.
        byte[] sign = Digest.hash((xchgRandom + request.xmlBody()).getBytes(StandardCharsets.UTF_8));
        request.getTail().setSign(Base64Codec.encode(sign));
        return request.toXmlString();
    }

    /**
     * Decodes the Base64 auth random to raw bytes and encrypts them with the RSA key of the
     * certificate at index 0. The certificate list from init must therefore be non-empty, or
     * get(0) throws.
     */
    private String encryptChallenge(InitExchange.InitResult context) throws AsapException {
        byte[] challengePlain = Base64Codec.decode(context.getAuthRandom());
        SubjectPublicKeyInfo pki = context.getCertificates().get(0).getSubjectPublicKeyInfo();
        RSAPublicKey publicKey = null;
        try {
            // The key-data bit string of SubjectPublicKeyInfo holds a DER PKCS#1 sequence
            // (modulus, exponent), which is parsed here into an RSAPublicKey.
            publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(pki.getPublicKeyData().getBytes()));
        } catch (IOException ignored) {
        }
        byte[] encrypted = RsaCipher.encryptWithPublicKey(publicKey, challengePlain);
        return Base64Codec.encode(encrypted);
    }


    /**
     * The checks run in a fixed order: null, head and tail, error code, echoed auth value, id,
     * signature, and only then the payload. This way no field is read from a body whose signature
     * fails.
     */
    private AuthResult parseAuthResponse(ResponseWrapper response, InitExchange.InitResult context, AsymmetricCipher signer) throws AsapException {
        if (null == response) throw new AuthException("Response is null");
        if (null == response.getHead() || null == response.getTail()) throw new AuthException("Response head or tail empty");
        int code = response.getTail().getError();
        if (code != 0) {
            // Code 100 becomes ResponseSignException, which TerminalClient.runAuth catches to fall
            // back to NEED_INIT. Any other nonzero code, for example 5, becomes "Auth not
            // successful, response code = 5".
            if (code == 100) {
                throw new ResponseSignException();
            }
            throw new ResponseCodeException(String.format("Auth not successful, response code = %d", response.getTail().getError()));
        }
        if (!context.getEncryptedAuthRandom().equals(response.getHead().getAuth()))
            throw new AuthException("EncryptedAuthRandom not equals");
        if (id != response.getHead().getId()) throw new AuthException("Ids not equals");
        verifySignature(context.getAuthRandom(), response);
        AuthResponse headers = new FieldsDeserializer().deserialize(response, AuthResponse.class);
        String encryptedRandom = headers.getEncryptedXchgRandom();
        if (null == encryptedRandom || encryptedRandom.isEmpty())
            throw new AuthException("EncryptedXchgRandom is null or empty");
        // Decrypted with the client cipher and re-encoded to Base64, so that AuthResult.random has
        // the same text form as the auth random used in signatures.
        byte[] xchgRandom = signer.decrypt(Base64Codec.decode(encryptedRandom));
        return new AuthResult(Base64Codec.encode(xchgRandom), encryptedRandom);
    }

    /**
     * Recomputes Base64(digest(random + xmlBody)) and compares the strings exactly. A missing or
     * empty sign is rejected before any hashing.
     */
    private void verifySignature(String xchgRandom, ResponseWrapper response) throws AsapException {
        String sign = response.getTail().getSign();
        if (null == sign || sign.isEmpty()) throw new AuthException("Response sign empty");
        String calculated = Base64Codec.encode(Digest.hash((xchgRandom + response.xmlBody()).getBytes(StandardCharsets.UTF_8)));
        if (!sign.equals(calculated)) throw new AuthException("Response sign incorrect");
    }

    /**
     * Also called from TerminalClient.reset to abort a pending send.
     */
    public void cancel() {
        transport.cancel();
    }

    /**
     * Either returns a result or throws. A null response is logged as "null" and is then rejected
     * by parseAuthResponse with AuthException.
     */
    @NonNull
    AuthResult authenticate(Context context, InitExchange.InitResult initContext, AsymmetricCipher signer, Transport callback) throws AsapException {
        String request = buildAuthRequest(initContext);
        DebugLog.logDebug(context, TAG, "Request client to server (AUTH): " + request);
        ResponseWrapper response = transport.sendWithRetries(context, request, callback);
        DebugLog.logDebug(context, TAG, "Response server to client (AUTH): " + (null != response ? response.toXmlString() : "null"));
        return parseAuthResponse(response, initContext, signer);
    }
}
