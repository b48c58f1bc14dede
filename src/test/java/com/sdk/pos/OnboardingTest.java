package com.sdk.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sdk.common.remotekeyload.CertificateUtils;
import com.sdk.common.rkl.onboarding.OnboardingListener;
import com.sdk.common.rkl.onboarding.downloader.BaseCertificateDownloader;
import com.sdk.common.rkl.onboarding.downloader.CertificateDownloaderFactory;
import com.sdk.common.rkl.onboarding.downloader.CertificateSet;
import com.sdk.common.services.RetrofitServiceClient;
import com.sdk.common.services.aria.AriaCertService;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import standin.CaServer;

/**
 * Onboarding: the CA exchange against the CA stand-in on 127.0.0.1 (really signing the CSR).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnboardingTest {

    /** Records the listener calls by name. */
    private static OnboardingListener recorder(List<String> calls) {
        return (OnboardingListener) Proxy.newProxyInstance(OnboardingListener.class.getClassLoader(),
                new Class<?>[]{OnboardingListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }

    private static String csr(KeyPair keyPair) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=T100, OU=EXAMPLEUNIT, O=EXAMPLEORG, C=RU"), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        return out.toString();
    }

    private static X509Certificate read(String pem) throws Exception {
        return CertificateUtils.readCertificate(new StringReader(pem));
    }

    @Test
    public void remoteCaAnswerFillsRootCadAndTerminalSlots() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CaServer server = new CaServer();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        List<String> calls = new ArrayList<>();
        try {
            AriaCertService.getInstance().reconfigure(context, "127.0.0.1",
                    RetrofitServiceClient.AddressType.IP, server.getPort(), RetrofitServiceClient.Protocol.HTTP);
            BaseCertificateDownloader downloader = CertificateDownloaderFactory.createDownloader(
                    CertificateDownloaderFactory.DownloadMode.REMOTE_CA, csr(keyPair), () -> false);
            downloader.setListener(recorder(calls));
            CertificateSet set = downloader.download();

            assertTrue(set.isComplete());
            X509Certificate root = read(set.getRootCert());
            X509Certificate cad = read(set.getIntermediateCert());
            X509Certificate terminal = read(set.getSignedCert());
            assertArrayEquals(server.getCa().getRootCert().getEncoded(), root.getEncoded());
            cad.verify(root.getPublicKey());
            terminal.verify(cad.getPublicKey());
            assertArrayEquals(keyPair.getPublic().getEncoded(), terminal.getPublicKey().getEncoded());
            assertEquals("[beforeDownloadCertificates]", calls.toString());
        } finally {
            server.stop();
        }

        // The CA gone: a response error is reported and the set stays incomplete.
        calls.clear();
        BaseCertificateDownloader downloader = CertificateDownloaderFactory.createDownloader(
                CertificateDownloaderFactory.DownloadMode.REMOTE_CA, csr(keyPair), () -> false);
        downloader.setListener(recorder(calls));
        assertFalse(downloader.download().isComplete());
        assertEquals("[beforeDownloadCertificates, downloadResponseError]", calls.toString());
    }
}
