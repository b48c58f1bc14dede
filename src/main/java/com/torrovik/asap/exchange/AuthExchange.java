/*
 * Runs the AUTH step of a session: the caller sets the session key, cipher and certificate list,
 * then calls handleHeader, handleAuth and buildAuthSuccess. Two checks tie the request to the
 * session: the tail must equal Base64 of the digest over session key plus body, and
 * encryptedAuthRandom2 must decrypt to bytes whose Base64 equals the session key. Every reply,
 * error or success, goes through buildResponse, which echoes the request's auth and id and signs
 * with the same digest formula. A failed step stores a signed error reply in result and its code
 * in errorCode instead of throwing; a passing step leaves both untouched.
 */
package com.torrovik.asap.exchange;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.ChainedException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.RandomBytes;
import com.torrovik.asap.crypto.Digest;
import com.torrovik.asap.crypto.RsaCipher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Handles the AUTH exchange: checks the signed auth request and answers with
 * a random challenge encrypted with the peer's public key.
 */
class AuthExchange extends RequestValidator {
    /**
     * Base64 text compared against the decrypted Random 2 in verifyAuth, and prefixed to the body
     * text for both request and reply digests.
     */
    private String sessionKey;
    /**
     * Read only in verifyAuth, to decrypt the peer's encryptedAuthRandom2.
     */
    private AsymmetricCipher config;
    /**
     * Only element 0 is read, by generateChallenge.
     */
    private List<Certificate> certificates;
    private AuthResult result;
    /**
     * Stays at a failure code until reset() or buildAuthSuccess sets it again; passing checks do
     * not clear it.
     */
    private int errorCode = 0;

    void setCertificates(List<Certificate> certificateList) { this.certificates = certificateList; }

    void setConfig(AsymmetricCipher cipher) { this.config = cipher; }

    void setSessionKey(String key) { this.sessionKey = key; }

    /**
     * Clears every per-session value, including the session key, so the object can serve a new
     * session.
     */
    void reset() {
        config = null;
        result = null;
        errorCode = 0;
        sessionKey = null;
        certificates = null;
    }

    void handleHeader(RequestWrapper req) {
        try {
            validateHeader(req);
        } catch (AsapException e) {
            result = new AuthResult();
            // An empty challenge still yields a full signed AUTH envelope that carries only the
            // status code.
            result.body = buildResponse(req, "", e.getCode());
            errorCode = e.getCode();
        }
    }

    void handleAuth(RequestWrapper req){
        try{
            verifySignature(req);
            verifyAuth(req);
        } catch (AsapException e) {
            result = new AuthResult();
            result.body = buildResponse(req, "", e.getCode());
            errorCode = e.getCode();
        }
    }

    byte[] buildPendingResponse(RequestWrapper req) {
        // Status 100 with an empty challenge, signed like every other reply; stored result and
        // errorCode stay unchanged.
        return buildResponse(req, "", 100);
    }

    void buildAuthSuccess(RequestWrapper req) {
        String[] challenge;
        try {
            challenge = generateChallenge();
        } catch (AsapException e) {
            result = new AuthResult();
            result.body = buildResponse(req, "", e.getCode());
            errorCode = e.getCode();
            return;
        }
        // Index 1 is the encrypted form sent to the peer; index 0, the plain Base64 challenge, is
        // kept only in result.challenge.
        String encodedToken = challenge[1];

        byte[] resBody = buildResponse(req, encodedToken, 0);

        result = new AuthResult();
        result.challenge = challenge[0];
        result.encryptedChallenge = encodedToken;
        result.body = resBody;
        // Overwrites any error code left by an earlier step.
        errorCode = 0;
    }

     // Auth Exchange (Identity Challenge)

    /**
     * Verifies the tail signature: Base64 of the digest over the session key and the request body.
     * Throws AsapException(300) if it is missing or does not match.
     */
    private void verifySignature(RequestWrapper req) throws AsapException {
        Tail tail = req.getTail();
        if (tail == null || tail.getSign() == null || tail.getSign().isEmpty()) {
            throw new AsapException(300);
        }

        // Session key and body are joined as text and encoded as UTF-8 before hashing;
        // buildResponse uses the same formula, so both directions sign identically.
        String expectedSigB64 = Base64Codec.encode(Digest.hash((sessionKey + req.xmlBody()).getBytes(StandardCharsets.UTF_8)));
        // Exact match on the Base64 text; any differing character fails with 300.
        if(!expectedSigB64.equals(req.getTail().getSign())){
            throw new AsapException(300);
        }
    }

    /**
     * Verifies the Auth request encryptedAuthRandom2 against the session key.
     * Throws AsapException(201) if invalid.
     */
    private void verifyAuth(RequestWrapper req) throws AsapException {
        AuthRequest authRequest;
        try {
            FieldsDeserializer fd = new FieldsDeserializer();
            authRequest = fd.deserialize(req, AuthRequest.class);
        } catch (AsapException e) {
            // A body that cannot be deserialized gets the same 201 as a wrong value.
            throw new AsapException(201);
        }

        String encryptedRandom2 = authRequest.getEncryptedAuthRandom2();
        if (encryptedRandom2 == null || encryptedRandom2.isEmpty()) {
            throw new AsapException(201);
        }

        byte[] random2;
        try {
            byte[] encryptedBytes = Base64Codec.decode(encryptedRandom2);
            // Decoding and decryption failures both map to 201.
            random2 = config.decrypt(encryptedBytes);
        } catch (AsapException e) {
            throw new AsapException(201);
        }

        // Passes only if the decrypted bytes re-encode to exactly the stored session key, so the
        // peer must have recovered the same bytes the session key was made from.
        String encodedSessionKey = Base64Codec.encode(random2);
        if (!sessionKey.equals(encodedSessionKey)) {
            throw new AsapException(201);
        }
    }

    /**
     * Generates a 16-byte random challenge and encrypts it with the first certificate's public key.
     * Returns an array of [Base64(Challenge), Base64(Encrypted challenge)].
     */
    String[] generateChallenge() throws AsapException {
        // Fresh 16 bytes on each call; the plain value is returned but never placed in the reply.
        byte[] random3 = RandomBytes.randomBytes(16);
        String encodedRandom3 = Base64Codec.encode(random3);

        SubjectPublicKeyInfo spki3 = certificates.get(0).getSubjectPublicKeyInfo();
        RSAPublicKey rsaPk3 = null;
        try {
            // The key bit string of SubjectPublicKeyInfo holds a DER RSAPublicKey sequence
            // (modulus and exponent); bytes that are not valid ASN.1 raise IOException, mapped to
            // 102.
            rsaPk3 = RSAPublicKey.getInstance(org.bouncycastle.asn1.ASN1Sequence.fromByteArray(spki3.getPublicKeyData().getBytes()));
        } catch (IOException e) {
            // Same code as the INIT challenge gives for a key-parsing or encryption failure.
            throw new AsapException(102);
        }

        String encryptedVal = "";
        try{
            byte[] encryptedRandom3 = RsaCipher.encryptWithPublicKey(rsaPk3, random3);
            encryptedVal = Base64Codec.encode(encryptedRandom3);
        }catch(AsapException e){
            throw new AsapException(102);
        }

        return new String[] { encodedRandom3, encryptedVal };
    }

    /**
     * Builds the AUTH response XML with the given status code, signed with a digest
     * over the session key and the response body.
     */
    private byte[] buildResponse(RequestWrapper req, String encryptedChal, int code) {
        // The reply head echoes the request's auth value and message id, tagged AUTH with version
        // 1.0.
        Head head = new Head("1.0", req.getHead().getAuth(), ExchangeState.AUTH, req.getHead().getId());

        List<Body.Field> fields = null;
        AuthResponse deviceResponse = new AuthResponse(encryptedChal);
        FieldsSerializer fs = new FieldsSerializer();
        try {
            fields = fs.serialize(deviceResponse);
        } catch (AsapException e) {
        }

        Body body = new Body(fields);
        // Only the status code varies between replies; the sign is filled in after the digest.
        ResponseTail responseTail = new ResponseTail("", code, "");
        ResponseWrapper responseElement = new ResponseWrapper(head, body, responseTail);

        byte[] digest = new byte[0];
        try{
            // Hashed after the wrapper is assembled, with the same session-key prefix that
            // verifySignature uses.
            digest = Digest.hash((sessionKey + responseElement.xmlBody()).getBytes(StandardCharsets.UTF_8));
        }catch (ChainedException ignored){

        }

        responseElement.getTail().setSign(Base64Codec.encode(digest));
        String responseString = "";
        try {
            responseString = responseElement.toXmlString();
        } catch (AsapException e) {

        }
        return responseString.getBytes();
    }

    /**
     * buildAuthSuccess fills all three fields; error paths set only body.
     */
    class AuthResult{
        String challenge;
        String encryptedChallenge;
        byte[] body;
    }

    AuthResult getResult() {
        return result;
    }

    int getErrorCode() { return errorCode; }
}
