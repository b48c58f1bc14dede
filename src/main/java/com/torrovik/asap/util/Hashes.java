package com.torrovik.asap.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for the INTENT transport's verification tag.
 */
public class Hashes {

    public static class Digest {
        /**
         * SHA-256 of the data.
         */
        public static byte[] digest(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
