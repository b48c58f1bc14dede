/*
 * Static helpers that read, store and check the certificates and key pair used for remote key
 * loading, all kept through RklStorage. Two links are checked by signature: the root signs the Cad
 * certificate, and the Cad signs the terminal certificate. The Kdm certificate is checked directly
 * against the root. The import methods save first and then verify, because each check reloads the
 * certificates from storage rather than using the input text. isCertChainValid runs the checks in
 * order and ends by matching the terminal certificate's key against the stored public key, while
 * the get...Error methods turn the thrown exceptions into ErrorCode values.
 */
package com.sdk.common.remotekeyload;

import android.content.Context;
import android.os.Build;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.exception.CertChainException;
import com.sdk.common.rkl.exception.CertImportException;
import com.sdk.common.rkl.exception.CertLoadException;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.rkl.exception.RootBlacklistedException;
import com.sdk.common.rkl.exception.SaveCertAltException;
import com.sdk.common.rkl.exception.SaveCertException;
import com.sdk.common.rkl.exception.SaveCertFailureException;
import com.sdk.common.rkl.exception.VerifyCertException;
import com.sdk.common.rkl.exception.VerifyCertFailedException;
import com.sdk.common.utils.RandomBytesUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RklCertChecker {

    /**
     * Expected fingerprint of the accepted root, passed to CertificateUtils.hasSha1Fingerprint by
     * checkRootFingerprint and isTrustedRoot; a root that doesn't match fails both.
     */
    private static final String ROOT_FINGERPRINT =
            "9778BDE289549DD6558A3DC90CE069090954D11A";

    /**
     * Reads the Cad certificate, not the Kdm one that getRklCert returns, and returns the text
     * CertificateUtils.toPem builds from it.
     */
    public static String getRklCertHex(Context context) throws ReadCertException {
        X509Certificate certificate = RklStorage.loadCadCert(context);

        return CertificateUtils.toPem(certificate);
    }

    public static String getTerminalCertHex(Context context) throws ReadCertStateException {
        X509Certificate certificate = RklStorage.loadTermCert(context);

        return CertificateUtils.toPem(certificate);
    }

    public static String getRootCaCertHex(Context context) throws ReadCaCertException {
        X509Certificate certificate = RklStorage.loadRootCert(context);

        return CertificateUtils.toPem(certificate);
    }

    /**
     * Returns the Kdm certificate that importRklCert stored; a load failure surfaces as
     * CertLoadException.
     */
    public static X509Certificate getRklCert(Context context) throws CertLoadException {
        X509Certificate certificate = RklStorage.loadKdmCert(context);

        return certificate;
    }

    public static X509Certificate getRootCaCert(Context context) throws ReadCaCertException {
        X509Certificate certificate = RklStorage.loadRootCert(context);

        return certificate;
    }

    public static X509Certificate getTerminalCert(Context context) throws ReadCertStateException {
        X509Certificate certificate = RklStorage.loadTermCert(context);

        return certificate;
    }

    public static X509Certificate getCaCert(Context context) throws ReadCertException {
        X509Certificate certificate = RklStorage.loadCadCert(context);

        return certificate;
    }

    /**
     * Returns normally only when the stored root matches ROOT_FINGERPRINT; a mismatch throws
     * RootBlacklistedException with its default ERROR_ROOT_BLACKLIST, and a read failure passes
     * ReadCaCertException through.
     */
    public static void checkRootFingerprint(Context context) throws ReadCaCertException, RootBlacklistedException {
        X509Certificate certRoot = RklStorage.loadRootCert(context);

        if(CertificateUtils.hasSha1Fingerprint(certRoot, ROOT_FINGERPRINT)) {
            return;
        }

        throw new RootBlacklistedException();
    }

    /**
     * Checks that the root's public key verifies the Cad certificate's signature;
     * X509Certificate.verify checks only the signature, so validity dates and the root fingerprint
     * are not looked at here.
     */
    public static void verifyRklCertChain(Context context)
            throws ReadCaCertException, ReadCertException, VerifyCertException {

        // Load the certificates from storage
        X509Certificate certRoot = RklStorage.loadRootCert(context);
        X509Certificate certCa = RklStorage.loadCadCert(context);

        try {
            certCa.verify(certRoot.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Any verify failure, such as a wrong key, bad signature or missing algorithm
            // provider, becomes the same VerifyCertException, so callers can't tell the causes
            // apart.
            throw new VerifyCertException();
        }
    }

    /**
     * Same signature check as verifyRklCertChain, but a root read failure is turned into
     * VerifyCertException; the Cad is loaded first, so a missing Cad is reported as
     * ReadCertException even when the root is missing too.
     */
    public static void verifyCaCertChain(Context context) throws VerifyCertException, ReadCertException {
        X509Certificate certCa = RklStorage.loadCadCert(context);
        X509Certificate certRoot;

        try {
            certRoot = RklStorage.loadRootCert(context);
        } catch (ReadCaCertException e) {
            throw new VerifyCertException();
        }

        try {
            certCa.verify(certRoot.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VerifyCertException();
        }
    }

    /**
     * Checks only the second link, that the terminal certificate verifies under the Cad
     * certificate's public key; the Cad itself is not checked against the root here.
     */
    public static void verifyTerminalCertChain(Context context) throws VerifyCertFailedException, ReadCertException, ReadCertStateException {
        X509Certificate certTerm;
        X509Certificate certCa;

        // Load the certificates from storage

        certTerm = RklStorage.loadTermCert(context);
        certCa = RklStorage.loadCadCert(context);

        try {
            certTerm.verify(certCa.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VerifyCertFailedException();
        }
    }

    /**
     * The Kdm certificate is checked directly against the root rather than through the Cad; only
     * importRklCert calls this.
     */
    private static void verifyEnrolledCertChain(Context context) throws ReadCaCertException, CertChainException, CertLoadException {
        X509Certificate certKdm;
        X509Certificate certRoot;

        // Load the certificates from storage
        certKdm = RklStorage.loadKdmCert(context);

        certRoot = RklStorage.loadRootCert(context);

        try {
            certKdm.verify(certRoot.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            throw new CertChainException();
        }
    }


    /**
     * Saving comes first because verifyTerminalCertChain reads the certificate back from storage;
     * when verification throws, nothing here removes the saved certificate.
     */
    public static void importCertAndVerify(Context context, String certHex)
            throws SaveCertAltException, ReadCertException, VerifyCertFailedException, ReadCertStateException {
        RklStorage.saveTermCert(context, certHex);

        verifyTerminalCertChain(context);
    }

    /**
     * Stores the root certificate with no fingerprint or signature check.
     */
    public static void saveCert(Context context, String certHex) throws SaveCertFailureException {
        RklStorage.saveRootCert(context, certHex);
    }

    /**
     * Stores the Cad certificate, then checks it against the stored root, so the root must already
     * be saved or ReadCaCertException follows.
     */
    public static void importCaCert(Context context, String certHex)
            throws ReadCaCertException, ReadCertException, VerifyCertException, SaveCertException {
        RklStorage.saveCadCert(context, certHex);

        verifyRklCertChain(context);
    }

    public static void importRklCert(Context context, String certHex)
            throws CertImportException, CertChainException, ReadCaCertException, CertLoadException {
        RklStorage.saveKdmCert(context, certHex);

        verifyEnrolledCertChain(context);
    }

    /**
     * True only when both key halves are present and a round trip through them returns the
     * original bytes; any exception during the round trip yields false.
     */
    public static boolean isKeyPairValid(Context context) {
        // Test enclave access
        boolean hasEnclaveKey = RklStorage.hasPublicKey(context) &&
                AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context);

        // The round trip runs even when hasEnclaveKey is false; the && in the return keeps the
        // result false in that case.
        boolean hasKeyMatchAndNotExpired = false;
        try {
            PublicKey publicKey = RklStorage.loadPublicKey(context);

            // try to encrypt with the public key and decrypt with the private key in the HSM
            byte[] randomData = RandomBytesUtils.randomBytes(16);

            // Test encryption
            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // RSA with PKCS#1 v1.5 padding accepts up to the key length minus 11 bytes, so 16
            // random bytes fit usual key sizes, for example 245 bytes for a 2048-bit key.
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = encryptCipher.doFinal(randomData);

            // Test decryption
            byte[] encryptedData = AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encrypted);
            // A match shows the device's private key pairs with the stored public key; a null from
            // the device counts as a mismatch.
            hasKeyMatchAndNotExpired = encryptedData != null && Arrays.equals(randomData, encryptedData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return (hasEnclaveKey && hasKeyMatchAndNotExpired);
    }

    /**
     * Deletes both halves: the private key through the terminal's RKL device, then the public key
     * from RklStorage.
     */
    public static void deletePrivateKey2(Context context) {
        AbstractTerminal.getInstance().getCryptoDevice().getRKL().deletePrivateKey(context);
        RklStorage.deletePublicKey(context);
    }

    /**
     * Runs the checks in order and stops at the first failure: root fingerprint, root-to-Cad
     * signature, Cad-to-terminal signature, key pair round trip, then key match; every exception
     * becomes false.
     */
    public static boolean isCertChainValid(Context context) {

        try {
            checkRootFingerprint(context);
            verifyRklCertChain(context);
            verifyTerminalCertChain(context);

            if(!isKeyPairValid(context)) {
                return false;
            }

            // Get the terminal public key from the certificate
            X509Certificate certTerm = RklCertChecker.getTerminalCert(context);
            PublicKey publicKey = certTerm.getPublicKey();

            // Get the local TPK public key
            PublicKey tpkPublicKey = RklStorage.loadPublicKey(context);

            // Both keys are compared as hex of their encoded bytes, so equal strings mean
            // identical encodings; a terminal certificate for another key gives false even when
            // the chain verifies.
            String tpkPemPublicKey = ByteUtils.bytesToHexString(tpkPublicKey.getEncoded());
            String pemPublicKey = ByteUtils.bytesToHexString(publicKey.getEncoded());


            if (tpkPemPublicKey.equals(pemPublicKey)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns ERROR_OK when the root passes, otherwise the code the thrown exception carries, such
     * as ERROR_ROOT_BLACKLIST for a fingerprint mismatch.
     */
    public static ErrorCode getRootCheckError(Context context) {
        ErrorCode resultCode;
        try {
            checkRootFingerprint(context);
            resultCode = ErrorCode.CommonError.ERROR_OK;
        } catch (ReadCaCertException e) {
            resultCode = e.getErrorCode();
        } catch (RootBlacklistedException e) {
            resultCode = e.getErrorCode();
        }

        return resultCode;
    }

    /**
     * A failed signature or an unreadable root gives ERROR_VERIFY_CERT from verifyCaCertChain; an
     * unreadable Cad gives the ReadCertException's code.
     */
    public static ErrorCode getCaChainError(Context context) {
        ErrorCode resultCode;
        try {
            RklCertChecker.verifyCaCertChain(context);

            resultCode = ErrorCode.CommonError.ERROR_OK;
        } catch (VerifyCertException e) {
            resultCode = e.getErrorCode();
        } catch (ReadCertException e) {
            resultCode = e.getErrorCode();
        }
        return resultCode;
    }

    /**
     * A terminal read failure keeps its own code, but a Cad read failure is reported as
     * RklError.ERROR_VERIFY_CERT rather than the exception's code.
     */
    public static ErrorCode getTerminalChainError(Context context) {
        ErrorCode resultCode;
        try {
            RklCertChecker.verifyTerminalCertChain(context);

            resultCode = ErrorCode.CommonError.ERROR_OK;
        } catch (VerifyCertFailedException e) {
            resultCode = e.getErrorCode();
        } catch (ReadCertStateException e) {
            resultCode = e.getErrorCode();
        } catch (ReadCertException e) {
            resultCode = RklError.ERROR_VERIFY_CERT;
        }

        return resultCode;
    }

    /**
     * True on API level 23, Android 6.0, and below.
     */
    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT <= 23;
    }

    public static void removeTerminalCert(Context context) {
        RklStorage.deleteRootCert(context);
    }

    public static void removeRootCert(Context context) {
        RklStorage.deleteTermCert(context);
    }

    /**
     * Deletes the Cad certificate, the one getRklCertHex and getCaCert read.
     */
    public static void removeRklCert(Context context) {
        RklStorage.deleteCadCert(context);
    }

    /**
     * Same fingerprint test as checkRootFingerprint, but on a certificate the caller supplies,
     * returning false instead of throwing.
     */
    public static boolean isTrustedRoot(X509Certificate certRoot) {
        return CertificateUtils.hasSha1Fingerprint(certRoot, ROOT_FINGERPRINT);
    }


}
