/*
 * Returns the SHA-256 digest of a byte array, wrapping an unavailable algorithm in
 * ChainedException.
 */
package com.torrovik.asap.crypto;

import com.torrovik.asap.error.ChainedException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest used for the AUTH and XCHG signatures (SHA-256).
 */
public class Digest {

    public static byte[] hash(byte[] data) throws ChainedException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new ChainedException("SHA-256 not available", e);
        }
    }
}
