/*
 * Manages one RSA key pair for remote key loading on the terminal. A 2048-bit pair is generated,
 * the public key goes to RklStorage, and the private key is written as PKCS#8 PEM text. That text
 * is encrypted by the terminal crypto device's symmetric key and stored hex-encoded in
 * "rkl/private_key.txt". Reading reverses the chain: hex decode, decrypt through the crypto device
 * with a local-area fallback, then parse the PEM. generateKeyPair or saveKeyPair must run before
 * generateCSR(Context), decrypt, encrypt or getPrivateKey; otherwise these throw
 * LoadPrivateKeyException.
 */
package com.sdk.common.remotekeyload;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.sdk.common.utils.FilesUtils;
import com.sdk.common.utils.RandomBytesUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class RemoteKeyLoaderImpl implements BaseCryptoDevice.RemoteKeyLoading {

    /**
     * Stored in the "rkl" directory through FilesUtils; hasPrivateKey, deletePrivateKey,
     * readPrivateKey and writeKeyFile all use this same path.
     */
    private static final String PRIVATE_KEY_FILE_NAME = "private_key.txt";

    /**
     * Checks only that FilesUtils finds the file; it does not decrypt or parse it, so
     * readPrivateKey can still throw after this returns true.
     */
    @Override
    public boolean hasPrivateKey(Context context) {
        return FilesUtils.getFile(context, "rkl", PRIVATE_KEY_FILE_NAME) != null;
    }

    /**
     * The public key is saved before the private key, so a SavePrivateKeyException arrives after
     * RklStorage already holds the new public key.
     */
    @Override
    public void generateKeyPair(Context context) throws GenerateKeyPairException, SavePublicKeyException, SavePrivateKeyException {
        KeyPair keyPair = generateClearKeyPair();
        RklStorage.savePublicKey(context, new PemObject("PUBLIC KEY", keyPair.getPublic().getEncoded()));
        savePrivateKey(context, keyPair.getPrivate());
    }

    /**
     * Returns a pair without storing it; callers pass it to saveKeyPair or generateCSR(KeyPair).
     * When isLegacyAndroid is true, the "BC" provider is named explicitly, and a provider or
     * algorithm lookup failure becomes GenerateKeyPairException.
     */
    @Override
    public KeyPair generateClearKeyPair() throws GenerateKeyPairException {
        KeyPairGenerator keyPairGenerator;

        try {
            if (RklCertChecker.isLegacyAndroid()) keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
            else keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new GenerateKeyPairException();
        }

        // 2048 bits fixes the RSA block at 256 bytes, which bounds the data sizes that encrypt and
        // decrypt accept.
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.genKeyPair();
        if (keyPair == null) throw new GenerateKeyPairException();
        return keyPair;
    }

    /**
     * Builds a PKCS#10 request whose subject CN is the terminal serial from AbstractTerminal, with
     * the other name parts fixed. It is signed with SHA256withRSA by the pair's private key and
     * returned as PEM text; for serial "123" the subject starts "CN=123,".
     */
    @Override
    public String generateCSR(KeyPair keyPair) throws CSRGenerationException {
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(
                new X500Principal(String.format("CN=%1$s, OU=EXAMPLEUNIT, O=EXAMPLEORG, C=RU", AbstractTerminal.getInstance().getSN())), publicKey);

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        ContentSigner signer;
        try {
            // Any failure building the signer, such as a non-RSA private key, is caught broadly
            // and becomes CSRGenerationException.
            signer = csBuilder.build(privateKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }

        PKCS10CertificationRequest csr = csrBuilder.build(signer);

        PemObject pemObject = null;
        try {
            pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }

        StringWriter str = new StringWriter();
        PemWriter pemWriter = new PemWriter(str);
        try {
            try {
                pemWriter.writeObject(pemObject);
            } catch (IOException e) {
                e.printStackTrace();
                throw new CSRGenerationException();
            }
        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                str.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // PemWriter buffers its output, and the close in the finally block flushes it into str; an
        // empty string after that is still reported as a failure.
        if (str.toString().isEmpty()) throw new CSRGenerationException();

        return str.toString();
    }

    /**
     * Loads the stored public key and the decrypted private key; either one missing or unreadable
     * throws its load exception before any CSR work starts.
     */
    @Override
    public String generateCSR(Context context) throws CSRGenerationException, LoadPublicKeyException, LoadPrivateKeyException {
        PublicKey publicKey = RklStorage.loadPublicKey(context);
        PrivateKey privateKey = readPrivateKey(context);

        KeyPair keyPair = new KeyPair(publicKey, privateKey);
        return generateCSR(keyPair);
    }

    /**
     * Removes only the private key file; the public key kept by RklStorage stays in place.
     */
    @Override
    public void deletePrivateKey(Context context) {
        FilesUtils.deleteFile(context, "rkl", PRIVATE_KEY_FILE_NAME);
    }

    /**
     * RSA with PKCS#1 v1.5 padding using the stored private key. With a 2048-bit key the input is
     * a single 256-byte block, and a longer input fails in doFinal. Provider, key-init and padding
     * failures are each turned into DecryptException.
     */
    @Override
    public byte[] decrypt(Context context, byte[] data) throws LoadPrivateKeyException, DecryptException {
        PrivateKey key = readPrivateKey(context);

        Cipher cipher;

        try {
            if (RklCertChecker.isLegacyAndroid()) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new DecryptException();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new DecryptException();
        }

        byte[] decrypt;
        try {
            decrypt = cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new DecryptException();
        }

        if (decrypt == null) throw new DecryptException();

        return decrypt;
    }

    /**
     * Encrypts with the private key, so only the matching public key reverses the result. With
     * PKCS#1 padding and a 2048-bit key, data may be at most 245 bytes (256 minus 11); longer
     * input fails in doFinal and becomes EncryptException.
     */
    @Override
    public byte[] encrypt(Context context, byte[] data) throws LoadPrivateKeyException, EncryptException {
        PrivateKey key = readPrivateKey(context);

        Cipher cipher;

        try {
            if (RklCertChecker.isLegacyAndroid()) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new EncryptException();
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new EncryptException();
        }

        byte[] encrypt;
        try {
            encrypt = cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new EncryptException();
        }

        if (encrypt == null) throw new EncryptException();

        return encrypt;
    }

    /**
     * Each call reads, decrypts and parses the file again; nothing is cached.
     */
    @Override
    public PrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException {
        return readPrivateKey(context);
    }

    /**
     * Uses the same storage steps as generateKeyPair for a pair built elsewhere, for example by
     * generateClearKeyPair.
     */
    @Override
    public void saveKeyPair(Context context, KeyPair keyPair) throws SavePublicKeyException, SavePrivateKeyException {
        PemObject publicPemObject = new PemObject("PUBLIC KEY", keyPair.getPublic().getEncoded());
        RklStorage.savePublicKey(context, publicPemObject);
        savePrivateKey(context, keyPair.getPrivate());
    }

    /**
     * Lines are joined without separators, which matches the single hex line that writeKeyFile
     * writes. A null reader, meaning no file, throws LoadPrivateKeyException.
     */
    private PrivateKey readPrivateKey(Context context) throws LoadPrivateKeyException {
        FileReader fileReader = FilesUtils.getFileReader(context, "rkl", PRIVATE_KEY_FILE_NAME);

        if (fileReader != null) {
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();

            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new LoadPrivateKeyException();
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            byte[] privateKeyBytes = ByteUtils.hexStringToByteArray(stringBuilder.toString());
            PrivateKey privateKey;
            try {
                // Any exception from decrypting or from parsing, including
                // InvalidKeySpecException, moves on to the local-area attempt below.
                privateKey = parsePrivateKey(AbstractTerminal.getInstance().getCryptoDevice()
                        .decryptDataBySymmetricKey(privateKeyBytes));
            } catch (Exception e) {
                e.printStackTrace();
                // Fall back to the symmetric key kept in the local area
                try {
                    // Decryption and parsing both run again with the other key; if this attempt
                    // also throws, loading fails.
                    privateKey = parsePrivateKey(AbstractTerminal.getInstance().getCryptoDevice()
                            .decryptDataBySymmetricKeyFromLocalArea(privateKeyBytes));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    throw new LoadPrivateKeyException();
                }
            }

            // parsePrivateKey either returns a key or throws, so this check covers only a null
            // coming back from KeyFactory.
            if (privateKey == null) throw new LoadPrivateKeyException();
            return privateKey;
        } else throw new LoadPrivateKeyException();
    }

    /**
     * Turns the decrypted bytes into text using the platform default charset and reads the first
     * PEM block. The block label is not checked, and its content is taken as PKCS#8 DER. Malformed
     * DER raises InvalidKeySpecException to the caller.
     */
    private PrivateKey parsePrivateKey(byte key[]) throws LoadPrivateKeyException, InvalidKeySpecException {
        if (key == null) throw new LoadPrivateKeyException();

        PemReader pemReader = new PemReader(new StringReader(new String(key)));
        PemObject privateKeyPemObject;
        try {
            privateKeyPemObject = pemReader.readPemObject();
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        } finally {
            try {
                pemReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // readPemObject returns null when the text holds no PEM header, for example when
        // decryption used the wrong key.
        if (privateKeyPemObject == null) throw new LoadPrivateKeyException();

        byte[] privateKeyEncoded = privateKeyPemObject.getContent();
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyEncoded);

        KeyFactory kf;
        try {
            if (RklCertChecker.isLegacyAndroid()) kf = KeyFactory.getInstance("RSA", "BC");
            else kf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        }

        return kf.generatePrivate(spec);
    }

    /**
     * Writes the key as PKCS#8 PEM text, encrypts that text through the crypto device, and stores
     * the ciphertext as hex. Each call stores a new symmetric key.
     */
    private void savePrivateKey(Context context, PrivateKey privateKey) throws SavePrivateKeyException {
        PemObject privateKeyPemObject = new PemObject("PRIVATE KEY", privateKey.getEncoded());

        StringWriter str = new StringWriter();
        PemWriter pemWriter = new PemWriter(str);
        try {
            pemWriter.writeObject(privateKeyPemObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                str.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 16 random bytes, that is 128 bits, are generated for every save.
        byte newKey[] = RandomBytesUtils.randomBytes(16);

        byte[] privateKeyEncrypted = null;

        // A fresh symmetric key is stored in the crypto device and used to encrypt the PEM
        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveSymmetricKey(newKey);
            privateKeyEncrypted = AbstractTerminal.getInstance().getCryptoDevice()
                    .encryptDataBySymmetricKey(str.toString().getBytes());
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }

        // A CryptoDeviceException above is only logged, leaving this null; this is where that
        // failure becomes SavePrivateKeyException.
        if (privateKeyEncrypted == null) throw new SavePrivateKeyException();

        // Hex text is the form readPrivateKey decodes with hexStringToByteArray.
        boolean result = writeKeyFile(context, ByteUtils.bytesToHexString(privateKeyEncrypted));

        if (result) return;
        throw new SavePrivateKeyException();
    }

    /**
     * Returns false without writing when FilesUtils gives no writer.
     */
    private boolean writeKeyFile(Context context, String key) {
        FileWriter fileWriter = FilesUtils.getFileWriter(context, "rkl", PRIVATE_KEY_FILE_NAME, false);
        if (fileWriter == null) return false;

        try {
            fileWriter.write(key);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // True only when the write and flush threw no IOException. A failure while closing is
        // logged and ignored.
        return true;
    }
}
