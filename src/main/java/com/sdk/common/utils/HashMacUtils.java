/*
 * Computes a MAC for text: sha256 turns its UTF-8 bytes into a SHA-256 digest, and calcMac passes
 * that digest to the terminal's crypto device. Null text, a missing SHA-256 provider or a null
 * device result each give null instead of an exception; only the device call can throw
 * CryptoDeviceException.
 */
package com.sdk.common.utils;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashMacUtils {

    public static String calcMac(String content) throws CryptoDeviceException {
        if (content == null) {
            return null;
        }

        byte[] hash = sha256(content);
        String mac = null;

        if (hash != null) {
            mac = AbstractTerminal.getInstance().getCryptoDevice().calcMACStr(hash);
        }

        if (mac == null) {
            return null;
        }

        return mac;
    }

    public static byte[] sha256(String content) {
        if (content == null) {
            return null;
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // The exception is only printed, so digest stays null and the method returns null.
            e.printStackTrace();
        }

        if (digest != null) {
            return digest.digest(content.getBytes(StandardCharsets.UTF_8));
        }

        return null;
    }

}
