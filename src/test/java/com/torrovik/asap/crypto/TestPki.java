/*
 * Builds two RSA key pairs and a two-certificate chain in which a self-signed root signs the leaf,
 * then hands out the chain and the leaf's private key as PEM text or as a Bouncy Castle structure
 * for test setups. The constructor fills leafKey and chain, so chainPem, privateKeyPem and
 * bcPrivateKey rely on them.
 */
package com.torrovik.asap.crypto;

import com.torrovik.asap.error.CertChainException;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Test key and certificate chain (leaf, then a self-made root that is not the pinned one).
 */
public final class TestPki {
    /**
     * Key pair of the leaf certificate; its public key is the one certified by chain's first
     * entry.
     */
    public final KeyPair leafKey;
    /**
     * Leaf first, root second, so subList(0, 1) yields a leaf-only chain.
     */
    public final List<Certificate> chain = new ArrayList<>();

    public TestPki(String name) throws Exception {
        KeyPair rootKey = rsa();
        leafKey = rsa();
        // The root is built first because its private key also signs the leaf; subject and issuer
        // are equal, which makes it self-signed.
        Certificate root = sign("CN=" + name + " root", "CN=" + name + " root", rootKey.getPublic(), rootKey.getPrivate());
        chain.add(sign("CN=" + name, "CN=" + name + " root", leafKey.getPublic(), rootKey.getPrivate()));
        chain.add(root);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static Certificate sign(String subject, String issuer, PublicKey key, PrivateKey issuerKey) throws Exception {
        Date now = new Date();
        // The serial is the current time in milliseconds, and validity runs from one minute back
        // (60,000 ms) to one day ahead (86,400,000 ms), so a certificate checked right after
        // creation is already valid.
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 86_400_000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey))
                .toASN1Structure();
    }

    public String chainPem() throws CertChainException {
        return CertificateChain2.toPemString(chain);
    }

    public String privateKeyPem() throws Exception {
        StringWriter out = new StringWriter();
        // Try-with-resources closes the writer, flushing it before out is read.
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("PRIVATE KEY", leafKey.getPrivate().getEncoded()));
        }
        return out.toString();
    }

    public RSAPrivateKey bcPrivateKey() throws Exception {
        // Unwraps the PKCS#8 PrivateKeyInfo that getEncoded gives into the inner RSA private key
        // structure.
        return RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(leafKey.getPrivate().getEncoded()).parsePrivateKey());
    }
}
