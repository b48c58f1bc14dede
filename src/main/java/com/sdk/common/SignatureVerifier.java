package com.sdk.common;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks a SHA256withRSA signature made by the key distribution side over the given data.
 */
public class SignatureVerifier {

    private static final String ALGORITHM = "SHA256withRSA";

    private SignatureVerifier() {
    }

    /**
     * True only when signature is the key's valid signature of data; a missing signature or data,
     * or a key or signature the provider rejects, gives false.
     */
    public static boolean verify(PublicKey publicKey, byte[] signature, byte[] data) {
        if (publicKey == null || signature == null || data == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
