/*
 * Helpers for X.509 certificates in PEM text. readCertificate decodes the first PEM block from a
 * reader, toPem writes a certificate back as PEM, and hasSha1Fingerprint compares a certificate's
 * SHA-1 digest with a hex string. The provider used by readCertificate depends on
 * RklCertChecker.isLegacyAndroid().
 */
package com.sdk.common.remotekeyload;

import com.torrovik.cardterminal.hal.utils.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class CertificateUtils {

    /**
     * Closes the reader after reading one PEM block, even if the read fails; a reader with no
     * block gives CertificateException. The block's decoded bytes are passed to the certificate
     * factory.
     */
    public static X509Certificate readCertificate(Reader reader)
            throws CertificateException, IOException, NoSuchProviderException {
        PemReader pemReader = new PemReader(reader);
        PemObject pem;
        try {
            pem = pemReader.readPemObject();
        } finally {
            try {
                pemReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (pem == null) {
            throw new CertificateException("No PEM block found");
        }

        CertificateFactory factory;
        // When the check is true, the BouncyCastle provider is requested by name, which throws
        // NoSuchProviderException if it is not registered.
        if (RklCertChecker.isLegacyAndroid()) {
            factory = CertificateFactory.getInstance("X.509", "BC");
        } else {
            factory = CertificateFactory.getInstance("X.509");
        }

        return (X509Certificate)
                factory.generateCertificate(new ByteArrayInputStream(pem.getContent()));
    }

    /**
     * On an IOException, the stack trace is printed and whatever was written so far is returned,
     * possibly an empty string.
     */
    public static String toPem(X509Certificate certificate) {
        StringWriter sw = new StringWriter();
        try {
            try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
                writer.writeObject(certificate);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Digests the certificate's encoded form and compares the hex string from
     * ByteUtils.bytesToHexString with the given fingerprint exactly, so its case and format must
     * match that output. Null inputs or a digest failure give false.
     */
    static boolean hasSha1Fingerprint(X509Certificate cert, String fingerprint) {
        if (cert == null || fingerprint == null) {
            return false;
        }

        byte[] certDigest = null;
        try {
            MessageDigest message = MessageDigest.getInstance("SHA-1");
            certDigest = message.digest(cert.getEncoded());
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
        }

        if (certDigest == null) {
            return false;
        }

        if (!fingerprint.equals(ByteUtils.bytesToHexString(certDigest))) {
            return false;
        }

        return true;
    }
}
