// Stand-in for the certificate authority behind the CA server and the CAD device: a test root and
// a CAD certificate made at start-up, which really sign the terminal's CSR.
package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Root (self-signed) and CAD (signed by the root) certificates with their keys; sign() issues the
 * terminal certificate for a CSR: the CSR's subject and key, signed by the CAD key.
 */
public class TestCa {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair cadKeys;
    private final X509Certificate rootCert;
    private final X509Certificate cadCert;

    public TestCa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        cadKeys = generator.generateKeyPair();
        X500Name rootName = new X500Name("CN=Test Root CA, O=Stand-in CA");
        rootCert = issue(rootName, rootName, rootKeys.getPublic(), rootKeys.getPrivate(), true);
        cadCert = issue(rootName, new X500Name("CN=Test CAD, O=Stand-in CA"), cadKeys.getPublic(),
                rootKeys.getPrivate(), true);
    }

    public X509Certificate getRootCert() {
        return rootCert;
    }

    public X509Certificate getCadCert() {
        return cadCert;
    }

    /**
     * The terminal certificate for a PEM CSR, or null when the text is no CSR or its signature
     * does not verify.
     */
    public X509Certificate sign(String csrPem) {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            Object object = parser.readObject();
            if (!(object instanceof PKCS10CertificationRequest)) {
                return null;
            }
            JcaPKCS10CertificationRequest request =
                    new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) object);
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()))) {
                return null;
            }
            return issue(X500Name.getInstance(cadCert.getSubjectX500Principal().getEncoded()),
                    request.getSubject(), request.getPublicKey(), cadKeys.getPrivate(), false);
        } catch (Exception e) {
            return null;
        }
    }

    private X509Certificate issue(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer, boolean ca)
            throws GeneralSecurityException {
        try {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                    new BigInteger(63, random), new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static String pem(X509Certificate certificate) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
