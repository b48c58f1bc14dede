/*
 * Client side of INIT. It builds a request with 16 fresh random bytes as the head auth, the client
 * chain as PEM in the body and those bytes encrypted with the client key in the tail, then sends
 * it through RetrySender. The reply is checked in a fixed order: head and tail present, error code
 * zero, ids equal, server chain parsed and validated, tail signature decrypting under the first
 * certificate's key to the head auth, and encrypted auth random present. That value is then
 * decrypted with the client key. Any failure throws, and cancel stops a pending send.
 */
package com.torrovik.asap.init;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.Transport;
import com.torrovik.asap.crypto.CertificateChain2;
import com.torrovik.asap.crypto.RsaCipher;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.IncompleteChainException;
import com.torrovik.asap.init.error.InitException;
import com.torrovik.asap.init.error.ResponseCodeException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.DebugLog;
import com.torrovik.asap.util.RandomBytes;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

class InitExchange {
    private final static String TAG = "InitExchange";
    /**
     * Written into the request head and compared with the response head id to pair the two.
     */
    private final int requestId;
    private RetrySender sender;
    /**
     * Limit for each single transport exchange; the constructor's timeoutMs limits a whole retry
     * window made of several exchanges.
     */
    private final static long EXCHANGE_TIMEOUT_MS = 500;

    /**
     * retryCount becomes the sender's maximum number of retry windows.
     */
    InitExchange(int requestId, long timeoutMs, int retryCount) {
        this.requestId = requestId;
        sender = new RetrySender(timeoutMs, retryCount, EXCHANGE_TIMEOUT_MS);
    }

    /**
     * The sender returns null only after cancel, and that null becomes an InitException.
     */
    private InitResult parseResponse(ResponseWrapper response, AsymmetricCipher privateKey) throws AsapException {

        if (response != null) {

            // Response validity checks
            if (response.getHead() == null || response.getTail() == null) {
                throw new InitException("Response head or tail empty");
            }
            // The error code is checked before the id, so an error reply carrying a wrong id still
            // surfaces as ResponseCodeException; its message holds the code, but getCode stays
            // zero.
            if (response.getTail().getError() != 0) {
                throw new ResponseCodeException(String.format("Init not successful, response code = %d", response.getTail().getError()));
            }
            if (requestId != response.getHead().getId()) {
                throw new InitException("Ids not equals");
            }

            // Extract certs from server-provided chain and check sanity
            InitResponse initResponse = new FieldsDeserializer().deserialize(response, InitResponse.class);

            // The chain is validated before its key is used for the signature check below.
            List<Certificate> serverChain = parseCertChain(initResponse.getPem());

            // Get server certificate public key info
            SubjectPublicKeyInfo subjectPublicKeyInfo = serverChain.get(0).getSubjectPublicKeyInfo();
            RSAPublicKey serverPublicKey = null;
            try {
                serverPublicKey = RSAPublicKey.getInstance(
                        ASN1Sequence.fromByteArray(subjectPublicKeyInfo.getPublicKeyData().getBytes()));
            } catch (IOException ignored) { }

            // The signature is checked before the auth random is decrypted, so nothing from an
            // unverified reply gets decrypted.
            verifySignature(response, serverPublicKey);

            // Decrypt auth_random using the client private key
            String encryptedAuthRandom = initResponse.getEncryptedAuthRandom();
            if (encryptedAuthRandom == null || encryptedAuthRandom.isEmpty()) {
                throw new InitException("EncryptedAuthRandom is null or empty");
            }
            // The decrypted bytes are Base64 encoded again; the result keeps both the plain and
            // the encrypted form.
            String authRandom = Base64Codec.encode(privateKey.decrypt(Base64Codec.decode(encryptedAuthRandom)));

            return new InitResult(authRandom, encryptedAuthRandom, serverChain);
        } else {
            throw new InitException("Response is null");
        }
    }

    /**
     * Decrypts the tail signature with the server public key and compares its Base64 text with the
     * head auth as exact strings, so any difference, padding included, fails.
     */
    private void verifySignature(ResponseWrapper response, RSAPublicKey serverPublicKey) throws AsapException {
        String base64Sign = response.getTail().getSign();
        String auth = response.getHead().getAuth();

        if (base64Sign == null || base64Sign.isEmpty() || auth == null || auth.isEmpty()) {
            throw new InitException("Response sign or auth empty");
        }
        byte[] decryptedSign = RsaCipher.decryptWithPublicKey(serverPublicKey, Base64Codec.decode(base64Sign));
        String signString = Base64Codec.encode(decryptedSign);

        if (!signString.equals(auth)) {
            throw new InitException("Response sign incorrect");
        }
    }

    /**
     * Replaces chain errors with fixed messages. The incomplete case comes first because
     * IncompleteChainException subclasses CertChainException, and Java rejects a subclass catch
     * placed after its superclass.
     */
    private List<Certificate> parseCertChain(String pem) throws AsapException {
        if (pem == null || pem.isEmpty()) {
            throw new IncompleteChainException("Server pem is null or empty");
        }
        try {
            List<Certificate> serverChain = CertificateChain2.parseCertificates(pem);
            CertificateChain2.validateChain(serverChain);

            return serverChain;
        } catch (IncompleteChainException e) {
            throw new IncompleteChainException("Server certificate chain incomplete");
        } catch (CertChainException e) {
            throw new CertChainException("Server certificate chain incorrect");
        }
    }

    private String buildRequest(List<Certificate> chain, AsymmetricCipher privateKey) throws AsapException {
        // The same random bytes go out twice: Base64 encoded in the head auth, and encrypted with
        // the client key in the tail.
        byte[] encryptedChallenge = RandomBytes.randomBytes(16);

        // Convert challenge to base 64 string
        String encodedChallenge = Base64Codec.encode(encryptedChallenge);

        // Convert certificates from certificate chain to pem format and set to request body
        String certChain = CertificateChain2.toPemString(chain);
        Head head = new Head("0.1.26", encodedChallenge, ExchangeState.INIT, requestId);
        Body body = new Body(new FieldsSerializer().serialize(new InitRequest(certChain)));

        // Encrypt the challenge using the client private key for the tail
        String auth = Base64Codec.encode(privateKey.encrypt(encryptedChallenge));
        Tail tail = new Tail(auth);

        return new RequestWrapper(head, body, tail).toXmlString();
    }

    /**
     * Builds the request once, so every retry sends identical text; the request and response are
     * logged before parsing.
     */
    @NonNull
    InitResult init(Context context, List<Certificate> chain, AsymmetricCipher privateKey, Transport transport) throws AsapException {
        String request = buildRequest(chain, privateKey);

        DebugLog.logDebug(context, TAG, "Request client to server (INIT): " + request);

        ResponseWrapper response = sender.sendWithRetries(context, request, transport);

        DebugLog.logDebug(context, TAG, "Response server to client (INIT): " + (response == null ? "null" : response.toXmlString()));

        return parseResponse(response, privateKey);
    }


    /**
     * Holds the decrypted auth random as Base64, the encrypted form as received, and the validated
     * server chain.
     */
    static class InitResult {

        private final List<Certificate> certificates;
        private final String encryptedAuthRandom;
        private final String authRandom;

        InitResult(String authRandom, String encryptedAuthRandom, List<Certificate> certificates) {
            this.authRandom = authRandom;
            this.encryptedAuthRandom = encryptedAuthRandom;
            this.certificates = certificates;
        }

        String getAuthRandom() {
            return authRandom;
        }

        String getEncryptedAuthRandom() {
            return encryptedAuthRandom;
        }

        List<Certificate> getCertificates() {
            return certificates;
        }
    }

    /**
     * Only sets the sender's flag; an exchange already under way finishes first, then
     * sendWithRetries returns null and init throws InitException.
     */
    public void cancel() {
        sender.cancel();
    }

}
