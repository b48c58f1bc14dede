/*
 * Plain holder for one session's state; InitExchange fills certificates, key id, timestamp,
 * payload and sequence after a successful challenge and returns it in InitResult.session. Getters
 * return the stored references as they are.
 */
package com.torrovik.asap.exchange;

import java.util.List;

/**
 * Session state created by a successful INIT exchange.
 */
class SessionData {

    // ── Certificate chain ───────────────────
    private List<org.bouncycastle.asn1.x509.Certificate> certificates;

    // ─── Session key ─────────────────────────────────────────────────────

    private String keyId;

    // ─── Session metadata ─────────────────────────────────────────────────

    /** Creation time in milliseconds. */
    private long timestamp;
    /**
     * The signed INIT reply bytes that created the session.
     */
    private byte[] payload;

    /** Message-ID of the valid INIT REQUEST that created this session. */
    private int sequence;

    private long expiry;

    private byte[] signature;

    private int status;

    private String user;
    private byte[] nonce;

    private int retries;

    List<org.bouncycastle.asn1.x509.Certificate> getCertificates() { return certificates; }

    void setCertificates(List<org.bouncycastle.asn1.x509.Certificate> certificates) { this.certificates = certificates; }

    /**
     * InitExchange sets this to the Base64 of Random 2, the same value it returns as the session
     * key.
     */
    String getKeyId() { return keyId; }

    public void setKeyId(String keyId) { this.keyId = keyId; }

    long getTimestamp() { return timestamp; }

    /**
     * InitExchange passes System.currentTimeMillis() at session creation.
     */
    void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    byte[] getPayload() { return payload; }

    void setPayload(byte[] mockResponse) { this.payload = mockResponse; }

    int getSequence() { return sequence; }

    /**
     * InitExchange passes the head id of the INIT request.
     */
    void setSequence(int sequence) { this.sequence = sequence; }

    long getExpiry() { return expiry; }

    void setExpiry(long expiry) {this.expiry = expiry; }

    byte[] getSignature() { return signature; }

    void setSignature(byte[] signature) { this.signature = signature; }

    int getStatus() { return status; }

    void setStatus(int status) { this.status = status; }

    String getUser() { return user; }

    void setUser(String user) {this.user = user; }

    byte[] getNonce() { return nonce; }

    void setNonce(byte[] nonce) {this.nonce = nonce; }

    int getRetries() { return retries; }

    void setRetries(int retries) {this.retries = retries; }
}
