/*
 * Keeps the RKL certificates and a public key as files in the "rkl" directory through FilesUtils.
 * Certificates are written as the given text and read back through
 * CertificateUtils.readCertificate. The public key is stored and loaded as a PEM block holding an
 * X.509-encoded RSA key. Each load checks that its file exists before reading, and each failure is
 * reported as that method's own exception type, with the cause only printed.
 */
package com.sdk.common.remotekeyload;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.sdk.common.rkl.exception.CertImportException;
import com.sdk.common.rkl.exception.CertLoadException;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.rkl.exception.SaveCertAltException;
import com.sdk.common.rkl.exception.SaveCertException;
import com.sdk.common.rkl.exception.SaveCertFailureException;
import com.sdk.common.utils.FilesUtils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

class RklStorage {
    /**
     * File names inside the "rkl" directory; each certificate kind has its own file, so saving one
     * does not touch another.
     */
    private static final String ROOT_CERT_FILE = "root_cert.crt";
    private static final String CAD_CERT_FILE = "cad_cert.crt";
    private static final String TERM_CERT_FILE = "term_cert.crt";
    private static final String KDM_CERT_FILE = "KDM_cert.crt";
    private static final String PUBLIC_KEY_FILE = "public_key.pem";

    /**
     * Existence checks rest only on FilesUtils.getFile returning non-null.
     */
    private static boolean hasRootCert(Context context) {
        return FilesUtils.getFile(context, "rkl", ROOT_CERT_FILE) != null;
    }

    private static boolean hasCadCert(Context context) {
        return FilesUtils.getFile(context, "rkl", CAD_CERT_FILE) != null;
    }

    private static boolean hasTermCert(Context context) {
        return FilesUtils.getFile(context, "rkl", TERM_CERT_FILE) != null;
    }

    static boolean hasPublicKey(Context context) {
        return FilesUtils.getFile(context, "rkl", PUBLIC_KEY_FILE) != null;
    }

    static boolean hasKdmCert(Context context) {
        return FilesUtils.getFile(context, "rkl", KDM_CERT_FILE) != null;
    }

    /**
     * Writes and flushes the PEM block. The PemWriter and the file writer are closed in separate
     * try blocks, so a failure closing one does not stop the other from being closed. A write
     * failure and a null writer from FilesUtils both throw SavePublicKeyException.
     */
    static void savePublicKey(Context context, PemObject pem) throws SavePublicKeyException {
        FileWriter fileWriter;
        if ((fileWriter = FilesUtils.getFileWriter(context, "rkl", PUBLIC_KEY_FILE,
                false)) != null) {
            PemWriter writer = new PemWriter(fileWriter);
            try {
                writer.writeObject(pem);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw new SavePublicKeyException();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new SavePublicKeyException();
        }
    }

    /**
     * Reads the first PEM block, treats its content as an X.509 public key encoding, and builds an
     * RSA key, using the "BC" provider when RklCertChecker.isLegacyAndroid() is true. A missing
     * file, read error, empty file, malformed key, or unavailable algorithm or provider all throw
     * LoadPublicKeyException.
     */
    static PublicKey loadPublicKey(Context context) throws LoadPublicKeyException {
        FileReader fileReader;
        if ((fileReader = FilesUtils.getFileReader(context, "rkl", PUBLIC_KEY_FILE)) != null) {
            PemReader reader = new PemReader(fileReader);
            PemObject pem;
            try {
                pem = reader.readPemObject();
            } catch (IOException e) {
                e.printStackTrace();
                throw new LoadPublicKeyException();
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // readPemObject returns null when the file holds no PEM block.
            if (pem == null) {
                throw new LoadPublicKeyException();
            }
            byte[] encKey = pem.getContent();
            X509EncodedKeySpec spec = new X509EncodedKeySpec(encKey);

            KeyFactory keyFactory = null;
            try {
                if (RklCertChecker.isLegacyAndroid()) {
                    keyFactory = KeyFactory.getInstance("RSA", "BC");
                } else {
                    keyFactory = KeyFactory.getInstance("RSA");
                }

                return keyFactory.generatePublic(spec);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException e) {
                e.printStackTrace();
                throw new LoadPublicKeyException();
            }

        } else {
            throw new LoadPublicKeyException();
        }
    }

    static void deletePublicKey(Context context) {
        FilesUtils.deleteFile(context, "rkl", PUBLIC_KEY_FILE);
    }

    /**
     * The four save methods share writeCertFile and differ only in file name and in the exception
     * thrown for an IOException, so callers can tell which file failed.
     */
    static void saveTermCert(Context context, String asn1) throws SaveCertAltException {
        try {
            writeCertFile(context, asn1, TERM_CERT_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SaveCertAltException();
        }
    }

    static void saveRootCert(Context context, String asn1) throws SaveCertFailureException {
        try {
            writeCertFile(context, asn1, ROOT_CERT_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SaveCertFailureException();
        }
    }

    static void saveCadCert(Context context, String asn1) throws SaveCertException {
        try {
            writeCertFile(context, asn1, CAD_CERT_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SaveCertException();
        }
    }

    /**
     * Stores the given string as the KDM certificate file; it must be PEM text for loadKdmCert to
     * read it back.
     */
    static void saveKdmCert(Context context, String token) throws CertImportException {
        try {
            writeCertFile(context, token, KDM_CERT_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CertImportException();
        }
    }

    /**
     * Each load method checks the file exists and then catches every exception from reading and
     * parsing, so a corrupt file and a missing one raise the same exception type.
     */
    static X509Certificate loadTermCert(Context context) throws ReadCertStateException {
        if (hasTermCert(context)) {
            try {
                return readCertFile(context, TERM_CERT_FILE);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ReadCertStateException();
            }
        } else {
            throw new ReadCertStateException();
        }
    }

    static X509Certificate loadRootCert(Context context) throws ReadCaCertException {
        if (hasRootCert(context)) {
            try {
                return readCertFile(context, ROOT_CERT_FILE);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ReadCaCertException();
            }
        } else {
            throw new ReadCaCertException();
        }
    }

    static X509Certificate loadCadCert(Context context) throws ReadCertException {
        if (hasCadCert(context)) {
            try {
                return readCertFile(context, CAD_CERT_FILE);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ReadCertException();
            }
        } else {
            throw new ReadCertException();
        }
    }

    static X509Certificate loadKdmCert(Context context) throws CertLoadException {
        if (hasKdmCert(context)) {
            try {
                return readCertFile(context, KDM_CERT_FILE);
            } catch (Exception e) {
                e.printStackTrace();
                throw new CertLoadException();
            }
        } else {
            throw new CertLoadException();
        }
    }

    /**
     * Shared by the load methods, but unlike them it lets CertificateException,
     * NoSuchProviderException and IOException through; a null reader from FilesUtils becomes an
     * IOException. The file reader is closed when readCertificate closes its PemReader.
     */
    static X509Certificate readCertFile(Context context, String fileName)
            throws
            CertificateException,
            NoSuchProviderException,
            IOException {

        FileReader fileReader;
        if ((fileReader = FilesUtils.getFileReader(context, "rkl", fileName)) != null) {
            return CertificateUtils.readCertificate(fileReader);
        } else {
            throw new IOException();
        }
    }

    /**
     * Writes the text unchanged and flushes it. The writer is closed in finally, where a close
     * failure is printed rather than thrown; a write failure propagates as IOException.
     */
    static void writeCertFile(Context context, String cert, String fileName) throws IOException {
        FileWriter fileWriter;
        if ((fileWriter = FilesUtils.getFileWriter(context, "rkl", fileName, false)) != null) {
            try {
                fileWriter.write(cert);
                fileWriter.flush();
            } finally {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * Delete methods report nothing back and do not check whether the file existed.
     */
    static void deleteTermCert(Context context) {
        FilesUtils.deleteFile(context, "rkl", TERM_CERT_FILE);
    }

    static void deleteRootCert(Context context) {
        FilesUtils.deleteFile(context, "rkl", ROOT_CERT_FILE);
    }

    static void deleteCadCert(Context context) {
        FilesUtils.deleteFile(context, "rkl", CAD_CERT_FILE);
    }
}
