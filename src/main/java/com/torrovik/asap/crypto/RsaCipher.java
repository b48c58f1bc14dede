/*
 * Loads an RSA private key from PEM and runs single-block PKCS#1 v1.5 RSA with a public key in
 * either direction. Each call builds a fresh PKCS1Encoding over a raw RSAEngine, so no cipher
 * state is shared between calls. Library failures are mapped to KeyLoadException, ConfigException
 * or ProtocolException.
 */
package com.torrovik.asap.crypto;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.ConfigException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.error.ProtocolException;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openssl.PEMParser;

/**
 * RSA операции (PKCS#1) через легковесный API bouncycastle
 */
public class RsaCipher {

    @NonNull
    public static RSAPrivateKey parsePrivateKey2(@NonNull String privateKeyPEMString) throws KeyLoadException {
        try (StringReader sr = new StringReader(privateKeyPEMString)) {
            try (PEMParser parser = new PEMParser(sr)) {
                try {
                    // Only a PKCS#8 PrivateKeyInfo block works. An empty string, where readObject
                    // gives null, or any other PEM object type fails here and is reported as
                    // KeyLoadException by the catch below.
                    PrivateKeyInfo keyObject = (PrivateKeyInfo) parser.readObject();
                    return RSAPrivateKey.getInstance(keyObject.parsePrivateKey());
                } catch (Exception e) {
                    throw new KeyLoadException("Incorrect key exception");
                }
            } catch (IOException e) {
                // Reached only for an IOException from closing the parser, since the inner catch
                // takes every exception thrown while reading.
                throw new KeyLoadException("Incorrect key exception");
            }
        }
    }

    @NonNull
    public static byte[] decryptWithPublicKey(RSAPublicKey publicKey, byte[] inputData) throws ConfigException, KeyLoadException {
        if (publicKey != null) {
            PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
            // With forEncryption false and a public key, the block is taken as one produced with
            // the matching private key, and its PKCS#1 padding is checked and stripped.
            engine.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
            try {
                // inputData is treated as one whole RSA block and is not split; a null array fails
                // at inputData.length before any mapping to ConfigException.
                return engine.processBlock(inputData, 0, inputData.length);
            } catch (InvalidCipherTextException e) {
                throw new ConfigException("Illegal block size/bad padding");
            }
        } else {
            throw new KeyLoadException("Public key is null");
        }
    }

    @NonNull
    public static byte[] encryptWithPublicKey(RSAPublicKey publicKey, byte[] inputData) throws ProtocolException, KeyLoadException {
        if (publicKey != null) {
            PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
            // Encrypts one block only. With PKCS#1 padding the input may be at most the modulus
            // length minus 11 bytes, for example 256 - 11 = 245 bytes for a 2048-bit key.
            engine.init(true, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
            try {
                return engine.processBlock(inputData, 0, inputData.length);
            } catch (InvalidCipherTextException e) {
                throw new ProtocolException("Illegal block size/bad padding");
            }
        } else {
            throw new KeyLoadException("Public key is null");
        }
    }

}
