/*
 * Converts X.509 certificate chains between PEM text and Bouncy Castle Certificate lists, and
 * checks that a chain ends in one pinned root. Chains are ordered leaf first and root last.
 * validateChain walks the pairs from the root end down, and for each pair it checks dates,
 * issuer-to-subject linking, the CA rights of intermediate issuers and the RSA signature.
 * parseCertificates and toPemString are inverses built on readPemObjects and certificateToPem, and
 * normalizeChain chains the two to rebuild every Certificate from its encoding. All methods are
 * static and hold no state besides the fingerprint constant.
 */
package com.torrovik.asap.crypto;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.IncompleteChainException;
import com.torrovik.asap.error.IncorrectChainException;
import com.torrovik.asap.util.Base64Codec;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificateChain2 {

    // SHA-1 отпечаток доверенного корневого сертификата
    private static final String ROOT_FINGERPRINT = "9778BDE289549DD6558A3DC90CE069090954D11A";

    /**
     * Проверить цепочку: 1. Цепочка должна содержать не меньше двух сертификатов
     * 2. Root сертификат всегда последний
     */
    public static void validateChain(@NonNull List<Certificate> certList) throws CertChainException {
        // The size check comes first, so a one-element list, which has a root but nothing signed
        // by it, is rejected before any lookup; both cases share the same message.
        if (certList.isEmpty() || certList.size() == 1) {
            throw new IncompleteChainException("Certificate chain is empty");
        }
        // Only the last element is fingerprinted, so the rest of the chain is trusted only through
        // signatures leading back to it.
        if (!isTrustedRoot(certList.get(certList.size() - 1))) {
            throw new IncorrectChainException("Root certificate not whitelisted");
        }
        // Walks the pairs from the root down. With [leaf, intermediate, root], i = 2 checks the
        // intermediate against the root, then i = 1 checks the leaf against the intermediate.
        // Element 0 is never used as an issuer.
        for (int i = certList.size() - 1; i >= 1; i--) {
            if (certList.get(i - 1) == null || certList.get(i) == null) {
                throw new IncompleteChainException("Empty or invalid certificate in chain");
            }
            X509CertificateHolder pubCertHolder = new X509CertificateHolder(certList.get(i));
            X509CertificateHolder sgnCertHolder = new X509CertificateHolder(certList.get(i - 1));
            // Validity is tested against the current time for both members of each pair, so inner
            // certificates are checked twice, and the first expired one stops the walk.
            if (!sgnCertHolder.isValidOn(new Date()) || !pubCertHolder.isValidOn(new Date())) {
                throw new CertChainException("Certificate expired");
            }
            // Element i-1 must name element i as its issuer, and every issuer below the pinned
            // root must be a CA allowed to sign certificates.
            if (!sgnCertHolder.getIssuer().equals(pubCertHolder.getSubject())) {
                throw new IncorrectChainException("Incorrect certificate chain (issuer mismatch)");
            }
            // The pinned root (i = size - 1) is exempt, so only intermediate issuers need CA
            // constraints; in the three-element example this applies at i = 1 to the intermediate.
            if (i < certList.size() - 1 && !isCaCertificate(pubCertHolder)) {
                throw new IncorrectChainException("Incorrect certificate chain (issuer is not a CA)");
            }
            // Builds an RSA verifier from the issuer's public key. A non-RSA key, an unreadable
            // signature or the mismatch thrown inside the try all end in the same
            // IncorrectChainException from the catch.
            try {
                ContentVerifierProvider contentVerifierProvider =
                    new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(pubCertHolder);
                if (!sgnCertHolder.isSignatureValid(contentVerifierProvider)) {
                    throw new IncorrectChainException("Incorrect certificate chain (cannot verify signature)");
                }
            } catch (Exception e) {
                throw new IncorrectChainException("Incorrect certificate chain (cannot verify signature)");
            }
        }
    }

    /**
     * PEM строка -> Лист сертификатов
     */
    @NonNull
    public static List<Certificate> parseCertificates(@NonNull String pemString) throws CertChainException {
        if (pemString.isEmpty()) {
            throw new IncompleteChainException("Certificate chain (PEM string) is empty");
        }
        // readPemObjects already throws when no PEM block is found, so result is never empty on
        // return; certificates keep the order of the blocks in the text.
        List<PemObject> pemObjects = readPemObjects(pemString);
        List<Certificate> result = new ArrayList<>();
        try {
            for (PemObject pObj : pemObjects) {
                // Each block's bytes are parsed as DER whatever its label, and any parse failure
                // aborts the whole list.
                result.add(Certificate.getInstance(pObj.getContent()));
            }
        } catch (Exception e) {
            throw new CertChainException("Incorrect certificate chain (cannot read PEM)");
        }
        return result;
    }

    /**
     * Лист сертификатов -> PEM строка
     */
    @NonNull
    public static String toPemString(@NonNull List<Certificate> certChain) throws CertChainException {
        if (certChain.isEmpty()) {
            throw new IncompleteChainException("Certificate chain is empty");
        }
        StringBuilder sb = new StringBuilder();
        // Blocks are appended in list order, so the text parses back in the same order; a null
        // element anywhere fails the whole call rather than being skipped.
        for (Certificate cert : certChain) {
            if (cert != null) {
                sb.append(certificateToPem(cert));
            } else {
                throw new IncompleteChainException("Empty or invalid certificate in chain");
            }
        }
        return sb.toString();
    }

    /**
     * Нормализовать цепочку (через PEM представление)
     */
    public static List<Certificate> normalizeChain(@NonNull List<Certificate> certChain)
        throws CertChainException {
        // Round trip through PEM: each Certificate is re-encoded and parsed anew, and the
        // empty-list and null-element checks of toPemString apply.
        return parseCertificates(toPemString(certChain));
    }

    /** Utils */

    /**
     * Сертификат -> PEM строка
     */
    @NonNull
    private static String certificateToPem(@NonNull Certificate certificate) {
        StringWriter sw = new StringWriter();
        // getEncoded and the writer can throw IOException; it is ignored, and whatever text
        // reached the StringWriter is returned.
        try (PemWriter pemWriter = new PemWriter(sw)) {
            pemWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
            pemWriter.flush();
        } catch (IOException ignored) {
        }
        return sw.toString();
    }

    /**
     * PEM строка -> Лист PemObject
     */
    @NonNull
    private static List<PemObject> readPemObjects(@NonNull String certChainString) throws CertChainException {
        StringReader sr = new StringReader(certChainString);
        PemReader pemReader = new PemReader(sr);
        List<PemObject> result = new ArrayList<>();
        try {
            PemObject pemObject;
            // readPemObject returns null at the end of input, which ends the loop.
            while ((pemObject = pemReader.readPemObject()) != null) {
                result.add(pemObject);
            }
        } catch (IOException e) {
            throw new CertChainException("Cannot read PemObject from PEM string");
        } finally {
            try {
                pemReader.close();
            } catch (IOException ignored) {
            }
            sr.close();
        }
        // Text with no PEM block yields an empty list, which is reported as an incomplete chain.
        if (!result.isEmpty()) {
            return result;
        } else {
            throw new IncompleteChainException("Incorrect or empty PEM string (PemObject list empty)");
        }
    }

    /**
     * Является ли сертификат промежуточным CA
     */
    private static boolean isCaCertificate(X509CertificateHolder holder) {
        // A certificate counts as a CA only if basic constraints are present with the CA flag set.
        // A missing key usage extension is allowed, but a present one must grant keyCertSign.
        BasicConstraints bc = BasicConstraints.fromExtensions(holder.getExtensions());
        if (bc == null || !bc.isCA()) {
            return false;
        }
        KeyUsage ku = KeyUsage.fromExtensions(holder.getExtensions());
        return ku == null || ku.hasUsages(KeyUsage.keyCertSign);
    }

    /**
     * Является ли сертификат приемлемым корневым
     */
    private static boolean isTrustedRoot(Certificate cert) {
        if (cert == null) {
            return false;
        }
        try {
            byte[] encoded;
            try {
                // The digest covers the full DER encoding of the certificate, so any changed byte
                // gives a different fingerprint.
                encoded = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            } catch (IOException e) {
                return false;
            }
            if (encoded == null) {
                return false;
            } else if (ROOT_FINGERPRINT.equals(Base64Codec.encodeHex(encoded))) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
