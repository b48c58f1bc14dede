/*
 * Runs the INIT step that opens a session: handleInit checks the header, reads a PEM chain from
 * the body, validates it and checks that the tail, decrypted with the first certificate's public
 * key, gives back the request's auth value. handleChallenge then draws 16 random bytes, encrypts
 * them with that same peer key and returns their Base64 as the session key, together with a
 * SessionData record. Replies carry the own chain from setCertificates and a tail made by
 * encrypting the decoded request auth with the configured cipher. Failures are stored as replies
 * with the code in errorCode, and handleChallenge relies on peerCertificates left by handleInit.
 */
package com.torrovik.asap.exchange;

import androidx.annotation.NonNull;

import com.torrovik.asap.AsymmetricCipher;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.IncompleteChainException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.RandomBytes;
import com.torrovik.asap.crypto.CertificateChain2;
import com.torrovik.asap.crypto.RsaCipher;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

class InitExchange extends RequestValidator {
    /**
     * A successful handleInit leaves it unchanged; handleChallenge sets it on every path.
     */
    private int errorCode = 0;
    private AsymmetricCipher config;
    private InitResult result;
    /**
     * Chain sent by the peer, assigned before the signature check; element 0 supplies the key for
     * both the signature check and the challenge.
     */
    private List<Certificate> peerCertificates;
    /**
     * Own chain, used only to fill the PEM field of replies; null leaves that field empty.
     */
    private List<Certificate> certificates;

    void setCertificates(List<Certificate> certificateList) { this.certificates = certificateList; }

    void setConfig(AsymmetricCipher cipher) { this.config = cipher; }

    void reset() {
        errorCode = 0;
        config = null;
        certificates = null;
        result = null;
        peerCertificates = null;
    }

    InitResult getResult() {
        return result;
    }

    int getErrorCode() { return errorCode; }

    void handleInit(RequestWrapper req) {
        try {
            validateHeader(req);
            // The chain must be parsed before the signature check because the check uses its first
            // certificate.
            peerCertificates = parseCertificates(req);
            verifyPeerSignature(req, peerCertificates.get(0));

        } catch (AsapException e) {
            result = new InitResult();
            // Error replies carry the own chain but no challenge.
            result.payload = buildResponse(req, "", e.getCode());
            errorCode = e.getCode();
        }
    }

    void handleChallenge(RequestWrapper req){
        String challenge[];
        try{
            // Needs peerCertificates from a handleInit that got past chain parsing.
            challenge = generateChallenge();
        }catch (AsapException e){
            result = new InitResult();
            result.payload = buildResponse(req, "", e.getCode());
            errorCode = e.getCode();
            return;
        }

        String sessionKey = challenge[0];
        String encryptedChallengeResponse = challenge[1];
        byte[] resBody = buildResponse(req, encryptedChallengeResponse, 0);
        // Null means the success reply could not be signed; the retry with code 102 is never
        // nulled, so if signing fails again it goes out with an empty tail sign.
        if (resBody == null) {
            result = new InitResult();
            result.payload = buildResponse(req, "", 102);
            errorCode = 102;
            return;
        }

        SessionData session = new SessionData();
        session.setPayload(resBody);
        session.setTimestamp(System.currentTimeMillis());
        // Records the message id of the INIT request.
        session.setSequence(req.getHead().getId());
        // The Base64 of Random 2 becomes the session key id.
        session.setKeyId(sessionKey);
        session.setCertificates(peerCertificates);

        result = new InitResult();
        result.sessionKey = sessionKey;
        result.authToken = encryptedChallengeResponse;
        // Holds the request's head auth value; the encrypted Random 2 sent to the peer is in
        // authToken.
        result.encryptedChallenge = req.getHead().getAuth();
        result.payload = resBody;
        result.session = session;
        result.errorCode = 0;
        errorCode = result.errorCode;
    }

    // Init Exchange

    /**
     * Verifies the raw signature using the peer's public key (Random 1).
     * Throws AsapException(300) if invalid.
     */
    private void verifyPeerSignature(RequestWrapper  req, Certificate peerCert) throws AsapException{
        Tail tail = req.getTail();
        if (tail == null || tail.getSign() == null || tail.getSign().isEmpty()) {
            throw new AsapException(300);
        }

        SubjectPublicKeyInfo spki = peerCert.getSubjectPublicKeyInfo();

        byte[] decryptedSignature;
        try{
            // Parses the certificate's RSA key, Base64-decodes the tail and recovers the signed
            // bytes with the public key; parse, decode and RSA failures all become 300.
            RSAPublicKey rsaPk = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(spki.getPublicKeyData().getBytes()));
            byte[] encryptedSignature = Base64Codec.decode(tail.getSign());
            decryptedSignature = RsaCipher.decryptWithPublicKey(rsaPk, encryptedSignature);
        }catch(AsapException | IOException e){
            throw new AsapException(300);
        }

        String encodedSignature = Base64Codec.encode(decryptedSignature);
        // Re-encodes the recovered bytes and requires an exact match with the head auth text.
        if(!encodedSignature.equals(req.getHead().getAuth())){
            throw new AsapException(300);
        }
    }

    /**
     * Parses and validates the PEM certificate chain from the body payload.
     */
    @NonNull
    private List<Certificate> parseCertificates(@NonNull RequestWrapper req) throws AsapException{
        InitRequest deviceRequest;
        try {
            FieldsDeserializer fd = new FieldsDeserializer();
            // Any failure to read the INIT body fields maps to 102.
            deviceRequest = fd.deserialize(req, InitRequest.class);
        } catch (AsapException e) {
            throw new AsapException(102);
        }

        String payload = deviceRequest.getPem();
        List<Certificate> certificates = null;

        try {
            // An incomplete chain maps to 102 and any other chain failure to 101.
            certificates = CertificateChain2.parseCertificates(payload);
            CertificateChain2.validateChain(certificates);
        } catch (IncompleteChainException e) {
            throw new AsapException(102);
        } catch (CertChainException e) {
            throw new AsapException(101);
        }

        return certificates;
    }

    /**
     * Generates Random 2 and encrypts it with the peer's public key.
     * Returns an array of [SessionKey, Base64(Encrypted Challenge)].
     */
    @NonNull
    private String[] generateChallenge() throws AsapException {
        // Random 2: only its encrypted form is placed in the reply; its plain Base64 becomes the
        // session key.
        byte[] random2 = RandomBytes.randomBytes(16);

        SubjectPublicKeyInfo spki = peerCertificates.get(0).getSubjectPublicKeyInfo();

        try{
            RSAPublicKey rsaPk2 = RSAPublicKey.getInstance(org.bouncycastle.asn1.ASN1Sequence.fromByteArray(spki.getPublicKeyData().getBytes()));
            byte[] encryptedRandom2 = RsaCipher.encryptWithPublicKey(rsaPk2, random2);
            // Encoded only after encryption succeeds, so a failure returns no session key.
            String sessionKey = Base64Codec.encode(random2);
            String authToken = Base64Codec.encode(encryptedRandom2);

            return new String[] { sessionKey, authToken };
        }catch(AsapException | IOException e){
            throw new AsapException(102);
        }
    }

    /**
     * Builds the INIT response XML with the own certificate chain, the challenge
     * and the auth value encrypted with the configured cipher as tail signature.
     */
    private byte[] buildResponse(RequestWrapper req, String encryptedChal, int code) {
        // Head echoes the request's auth value and id, tagged INIT.
        Head head = new Head("1.0", req.getHead().getAuth(), ExchangeState.INIT, req.getHead().getId());

        String encodedChain = "";
        try {
            // Without own certificates the PEM field is sent empty.
            if (certificates != null) {
                encodedChain = CertificateChain2.toPemString(certificates);
            }
        } catch (AsapException e) {  }

        List<Body.Field> fields = null;
        InitResponse deviceResponse = new InitResponse(encodedChain, encryptedChal);
        FieldsSerializer fs = new FieldsSerializer();
        try {
            fields = fs.serialize(deviceResponse);
        } catch (AsapException e) {  }

        Body body = new Body(fields);

        String tailSign = "";
        try {
            // With no cipher configured the tail sign stays empty.
            if (config != null) {
                // Signs the peer's Random 1 by decoding its Base64 and encrypting it with the
                // configured cipher, mirroring verifyPeerSignature in the other direction.
                byte[] rawSignature = config.encrypt(Base64Codec.decode(req.getHead().getAuth()));
                tailSign = Base64Codec.encode(rawSignature);
            }
        }catch (AsapException ignored){
            // A success reply is never sent unsigned; handleChallenge turns it into an error reply.
            if (code == 0) return null;
        }

        ResponseTail responseTail = new ResponseTail(tailSign, code, "");

        String responseString = "";
        try {
            ResponseWrapper responseElement = new ResponseWrapper(head, body, responseTail);
            responseString = responseElement.toXmlString();
        } catch (AsapException e) {  }
        return responseString.getBytes();
    }

    class InitResult{
        String encryptedChallenge;
        String sessionKey;
        String authToken;
        SessionData session;
        byte[] payload;
        /**
         * Set only on the success path, to 0; error results also leave it 0, so the failure code
         * must be read from getErrorCode().
         */
        int errorCode;
    }
}
