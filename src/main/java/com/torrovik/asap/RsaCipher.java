/*
 * Encrypts and decrypts single RSA blocks with PKCS#1 v1.5 padding through the Bouncy Castle
 * low-level engine. Both directions use the stored private key's modulus and private exponent.
 * Each call builds a fresh cipher, so an instance keeps no state besides the key. A null key fails
 * with KeyLoadException; padding errors become ProtocolException when encrypting and
 * ConfigException when decrypting.
 */
package com.torrovik.asap;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.ConfigException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.error.ProtocolException;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Class to support RSA asymmetric encryption on ASAP protocol, using the private key for both directions.
 */
public class RsaCipher implements AsymmetricCipher {
    /**
     * May be null; this is reported at each call rather than in the constructor.
     */
    private RSAPrivateKey privateKey;

    public RsaCipher(RSAPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @NonNull
    @Override
    public byte[] encrypt(byte[] payload) throws KeyLoadException, ProtocolException {
        if (privateKey != null) {
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
            // The key parameters are flagged private and built from the modulus and private
            // exponent only.
            cipher.init(true, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
            try {
                // The whole payload goes into one block, so it must fit the modulus size minus the
                // 11 bytes of PKCS#1 v1.5 padding, for example at most 245 bytes with a 2048-bit
                // key.
                return cipher.processBlock(payload, 0, payload.length);
            } catch (InvalidCipherTextException e) {
                throw new ProtocolException("Illegal block size/bad padding");
            }
        } else
            throw new KeyLoadException("Private key is null");
    }

    @NonNull
    @Override
    public byte[] decrypt(byte[] payload) throws KeyLoadException, ConfigException {
        if (privateKey != null) {
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
            cipher.init(false, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
            try {
                // Returns the unpadded plaintext, which is shorter than the input block.
                return cipher.processBlock(payload, 0, payload.length);
            } catch (InvalidCipherTextException e) {
                throw new ConfigException("Illegal block size/bad padding");
            }
        } else
            throw new KeyLoadException("Private key is null");
    }
}
