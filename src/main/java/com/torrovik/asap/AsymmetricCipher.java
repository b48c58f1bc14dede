package com.torrovik.asap;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.ConfigException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.error.ProtocolException;

/**
 * Interface for Asymmetric encryption support.
 */
public interface AsymmetricCipher {
    /**
     * Will encrypt the payload with the related encryption algorithm (e.g. RSA)
     *
     * @param payload a data array to be encrypted
     * @return always a valid byte array with the encrypted payload
     */
    @NonNull
    byte[] encrypt(final byte[] payload) throws KeyLoadException, ProtocolException;

    /**
     * Will decrypt a payload array with the related algorithm
     *
     * @param payload an encrypted data array
     * @return always a valid byte array with the plain payload
     */
    @NonNull
    byte[] decrypt(final byte[] payload) throws KeyLoadException, ConfigException;
}
