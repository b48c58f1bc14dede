/*
 * Fills a new array of length bytes from a fresh SecureRandom; a negative length throws
 * NegativeArraySizeException.
 */
package com.torrovik.asap.util;

import java.security.SecureRandom;

public class RandomBytes {
    public static byte[] randomBytes(int length) {
        SecureRandom rnd = new SecureRandom();
        byte[] result = new byte[length];
        rnd.nextBytes(result);
        return result;
    }
}
