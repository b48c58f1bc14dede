/*
 * Returns sizeBytes bytes from a new SecureRandom per call; a negative size throws
 * NegativeArraySizeException.
 */
package com.sdk.common.utils;

import java.security.SecureRandom;

public class RandomBytesUtils {

    public static byte[] randomBytes(int sizeBytes) {
        final SecureRandom secureRandom = new SecureRandom();
        final byte[] bytes = new byte[sizeBytes];
        secureRandom.nextBytes(bytes);

        return bytes;
    }

}
