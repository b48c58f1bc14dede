package com.sdk.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cydaza.tty.PtyPair;
import com.sdk.common.remotekeyload.CertificateUtils;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.rkl.exception.RootBlacklistedException;
import com.sdk.common.rkl.exception.VerifyCertException;
import com.sdk.common.rkl.exception.VerifyCertFailedException;
import com.sdk.common.rkl.onboarding.BackgroundOnboarding;
import com.sdk.common.rkl.onboarding.OnboardingController;
import com.sdk.common.rkl.onboarding.OnboardingListener;
import com.sdk.common.rkl.onboarding.downloader.BaseCertificateDownloader;
import com.sdk.common.rkl.onboarding.downloader.CertificateDownloaderFactory;
import com.sdk.common.rkl.onboarding.downloader.CertificateSet;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateChainType;
import com.sdk.pos.certificate.CertificateInfo;
import com.sdk.pos.certificate.CertificateStatus;
import com.sdk.pos.certificate.CertificateType;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.common.ErrorCode;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import standin.CaServer;
import standin.CadDevice;
import standin.TestCa;

/**
 * Onboarding: against the CA stand-in on 127.0.0.1 and the CAD device stand-in at
 * the far end of the terminal's serial line, both really signing the terminal's CSR under a test
 * root. The pinned root refuses that root, so each onboarding ends there; the steps behind the
 * root check (chain checks, storing certificates and keys, the certificate status) run from
 * behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnboardingTest {

    /**
     * System property through which the CAD test points the SDK at the pty's slave end; tearDown
     * clears it so no later test inherits the route.
     */
    private static final String ROUTE = "ttyjni.device./dev/ttyUSB1";
    /**
     * Error code string of a fresh RootBlacklistedException, compared with the certsAuthError
     * argument and with getRootCheckError, since the test root is not the pinned one.
     */
    private static final String ROOT_REFUSED = new RootBlacklistedException().getErrorCode().code();

    /**
     * The SDK is a singleton, so the same instance serves every test in the class.
     */
    private final AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty(ROUTE);
    }

    /**
     * Sets both the Aria address (port 8080) and the CA address (caPort, plain HTTP by IP) to
     * 127.0.0.1. Tests that never contact the CA pass "8081" only to fill the address.
     */
    private void init(String caPort) throws SDKException {
        SDKConfig config = new SDKConfig();
        config.setPackageName(context.getPackageName());
        config.setAriaAddress(new SDKConfig.Address("127.0.0.1", "8080"));
        config.setCaAddress(new SDKConfig.Address("127.0.0.1", caPort, SDKConfig.Address.Protocol.HTTP,
                SDKConfig.Address.AddressType.IP));
        sdk.init(context, config);
    }

    /** A listener of type type recording each call as name or name(argument). */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // Only the first argument is recorded, and an ErrorCode is reduced to its code(), so
        // certsAuthError(...) can be compared with ROOT_REFUSED. The handler returns null for
        // every method, which suits void callbacks; a method returning a primitive would throw on
        // unboxing. The proxy adds to calls without locking, so a list shared with another thread
        // must be a synchronized list.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // args is null for a method without parameters, which records the bare name,
                    // such as onAttemptStarted.
                    Object arg = args == null ? null : args[0];
                    calls.add(arg == null ? method.getName() : method.getName() + "("
                            + (arg instanceof ErrorCode ? ((ErrorCode) arg).code() : arg) + ")");
                    return null;
                }));
    }

    /** Waits (running the main looper) until the last call recorded is last. */
    private static void awaitLast(List<String> calls, String last) throws InterruptedException {
        // Polls up to 4000 times with 10 ms sleeps, roughly 40 seconds, before failing with the
        // calls seen so far. Idling the main looper first lets callbacks posted to the main thread
        // run.
        for (int i = 0; i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Locks the list itself, the same monitor a Collections.synchronizedList uses, so the
            // size check and the get see one state while another thread appends.
            synchronized (calls) {
                if (!calls.isEmpty() && calls.get(calls.size() - 1).equals(last)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("still " + calls);
    }

    /** The client's reply to the device's last frame, once the device has read it. */
    private static int awaitReply(CadDevice device) throws InterruptedException {
        // Gives up after 500 tries of 10 ms, about 5 seconds, and then returns -1, the value that
        // means no reply has been read yet.
        for (int i = 0; i < 500 && device.getLastReply() == -1; i++) {
            Thread.sleep(10);
        }
        return device.getLastReply();
    }

    private static X509Certificate read(String pem) throws Exception {
        return CertificateUtils.readCertificate(new StringReader(pem));
    }

    private static CadDevice.Line line(PtyPair pty) {
        // Adapts the PtyPair to CadDevice.Line by plain delegation, so the device reads and writes
        // the pty while the SDK opens pty.slave through ROUTE.
        return new CadDevice.Line() {
            @Override
            public void send(byte[] data) {
                pty.send(data);
            }

            @Override
            public byte[] receive(int length, int timeout) {
                return pty.receive(length, timeout);
            }
        };
    }

    // ---- onboarding through the SDK against the CA ----

    @Test
    public void onboardingAgainstTheCaEndsInTheRootRefusal() throws Exception {
        // The server stops in finally, before the storage check, so a failed wait still frees its
        // port.
        CaServer server = new CaServer();
        try {
            init(server.getPort());
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            List<String> outcome = Collections.synchronizedList(new ArrayList<>());
            // error expects an SDKException and records only the name of its error code.
            sdk.startOnboarding(host, new AriaPaymentSDK.OnboardingCallback() {
                @Override
                public void success() {
                    outcome.add("success");
                }

                @Override
                public void error(Throwable throwable) {
                    outcome.add(((SDKException) throwable).getErrorCode().name());
                }
            });
            // Key pair, CSR and the CA's complete answer come first; the CA's root is not the
            // pinned one.
            awaitLast(outcome, SDKErrorCode.ONBOARDING_CERTS_AUTH.name());
            // Exactly one outcome: no success and no second error.
            assertEquals("[ONBOARDING_CERTS_AUTH]", outcome.toString());
        } finally {
            server.stop();
        }

        // Nothing was stored.
        for (CertificateInfo info : sdk.getCertificateInfo(context)[0].getChain()) {
            assertEquals(CertificateStatus.MISSING, info.getStatus());
        }
    }

    @Test
    public void caAnswerFillsRootCadAndTerminalSlots() throws Exception {
        CaServer server = new CaServer();
        // The test makes its own key pair and CSR so it can check that the returned terminal
        // certificate carries this exact public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        StringWriter csr = new StringWriter();
        // Closing the PEM writer in try-with-resources flushes its buffer into csr before
        // csr.toString() is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(csr)) {
            writer.writeObject(new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=T100, OU=EXAMPLEUNIT, O=EXAMPLEORG, C=RU"), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        List<String> calls = new ArrayList<>();
        try {
            init(server.getPort());
            // The downloader goes to the CA address set by init; calls is a plain ArrayList read
            // right after download returns, with no waiting.
            BaseCertificateDownloader downloader = CertificateDownloaderFactory.createDownloader(
                    CertificateDownloaderFactory.DownloadMode.REMOTE_CA, csr.toString(), () -> false);
            downloader.setListener(recorder(OnboardingListener.class, calls));
            CertificateSet set = downloader.download();

            assertTrue(set.isComplete());
            X509Certificate root = read(set.getRootCert());
            X509Certificate cad = read(set.getIntermediateCert());
            X509Certificate terminal = read(set.getSignedCert());
            // The chain is checked link by link: the root equals the server's root byte for byte,
            // the CAD certificate verifies under the root's key and the terminal certificate under
            // the CAD's key. verify throws on a bad signature, which fails the test.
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
                CertificateDownloaderFactory.DownloadMode.REMOTE_CA, csr.toString(), () -> false);
        downloader.setListener(recorder(OnboardingListener.class, calls));
        assertFalse(downloader.download().isComplete());
        assertEquals("[beforeDownloadCertificates, downloadResponseError]", calls.toString());
    }

    // ---- behind the root check ----

    private static X509Certificate expiredRoot() throws Exception {
        // Self-signed, since subject and issuer are both CN=Old Root, with serial 1. 86_400_000 ms
        // is one day, so the validity runs from 20 days ago to 1 day ago and notAfter is already
        // past, which getCertificateInfo reports as EXPIRED.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Old Root");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 20 * 86_400_000L), new Date(now - 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Also asserts the entry's type, so every fetch checks the chain order: ROOT at 0, CAD at 1,
     * TERMINAL at 2.
     */
    private static CertificateInfo info(CertificateChain chain, int index, CertificateType type) {
        CertificateInfo info = chain.getChain().get(index);
        assertEquals(type, info.getType());
        return info;
    }

    @Test
    public void storedChainAndKeysAreCheckedAndReported() throws Exception {
        // No CaServer runs in this test; 8081 only fills the CA address.
        init("8081");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The crypto device's RKL makes the key pair and CSR below, and stores and returns the
        // private key.
        BaseCryptoDevice device = AbstractTerminal.getInstance().getCryptoDevice();

        // The certificate info with an expired root alone.
        X509Certificate expired = expiredRoot();
        // Only a root is saved, so the chain still lists the CAD and terminal entries, both
        // MISSING.
        RklCertChecker.saveCert(context, CertificateUtils.toPem(expired));
        CertificateChain[] chains = sdk.getCertificateInfo(context);
        assertEquals(1, chains.length);
        assertEquals(CertificateChainType.PRODUCTION, chains[0].getType());
        assertEquals(CertificateStatus.EXPIRED, info(chains[0], 0, CertificateType.ROOT).getStatus());
        assertEquals(expired.getNotAfter(), info(chains[0], 0, CertificateType.ROOT).getExpirationDate());
        assertEquals(CertificateStatus.MISSING, info(chains[0], 1, CertificateType.CAD).getStatus());
        assertEquals(CertificateStatus.MISSING, info(chains[0], 2, CertificateType.TERMINAL).getStatus());

        // The terminal's key pair and CSR, signed by the test CA; then what onboarding stores
        // after the root check, in its order: root, CAD checked against it, terminal checked
        // against the CAD, the key pair.
        TestCa ca = new TestCa();
        // A second TestCa supplies certificates from another root, used to show that each import
        // checks its issuer.
        TestCa other = new TestCa();
        KeyPair keyPair = device.getRKL().generateClearKeyPair();
        X509Certificate terminal = ca.sign(device.getRKL().generateCSR(keyPair));
        // The signed certificate's subject has CN set to the terminal's serial number, followed by
        // the fixed OU, O and C.
        assertEquals("CN=" + AbstractTerminal.getInstance().getSN() + ",OU=EXAMPLEUNIT,O=EXAMPLEORG,C=RU",
                terminal.getSubjectX500Principal().getName());

        // Saving the test root replaces the expired one: the later status check finds the root OK
        // with this root's expiry date.
        RklCertChecker.saveCert(context, TestCa.pem(ca.getRootCert()));
        try {
            // importCaCert checks the CAD against the stored root and throws VerifyCertException
            // for a CAD of another root.
            RklCertChecker.importCaCert(context, TestCa.pem(other.getCadCert()));
            fail("a CAD of another root");
        } catch (VerifyCertException expected) {
        }
        RklCertChecker.importCaCert(context, TestCa.pem(ca.getCadCert()));
        try {
            // importCertAndVerify checks the terminal certificate against the stored CAD; one
            // signed under the other CA raises VerifyCertFailedException instead.
            RklCertChecker.importCertAndVerify(context, TestCa.pem(other.sign(device.getRKL().generateCSR(keyPair))));
            fail("a terminal certificate of another CAD");
        } catch (VerifyCertFailedException expected) {
        }
        RklCertChecker.importCertAndVerify(context, TestCa.pem(terminal));
        // The key pair is saved last, after both certificates have been accepted.
        device.getRKL().saveKeyPair(context, keyPair);

        // Every check behind the pin holds: CAD <- root, terminal <- CAD, the key pair (public
        // key stored, private key wrapped by the device's key and decrypting through it).
        assertEquals(ErrorCode.CommonError.ERROR_OK, RklCertChecker.getCaChainError(context));
        assertEquals(ErrorCode.CommonError.ERROR_OK, RklCertChecker.getTerminalChainError(context));
        assertTrue(RklCertChecker.isKeyPairValid(context));
        // The private key read back through the device equals the generated one byte for byte, so
        // storing and reading it is a round trip.
        assertArrayEquals(keyPair.getPrivate().getEncoded(), device.getRKL().getPrivateKey(context).getEncoded());

        chains = sdk.getCertificateInfo(context);
        // Each expected date is the notAfter of the matching certificate, in chain order.
        X509Certificate[] expected = {ca.getRootCert(), ca.getCadCert(), terminal};
        CertificateType[] types = {CertificateType.ROOT, CertificateType.CAD, CertificateType.TERMINAL};
        for (int i = 0; i < 3; i++) {
            CertificateInfo info = info(chains[0], i, types[i]);
            assertEquals(CertificateStatus.OK, info.getStatus());
            assertEquals(expected[i].getNotAfter(), info.getExpirationDate());
        }

        // The pin is checked first and refuses this root.
        assertEquals(ROOT_REFUSED, RklCertChecker.getRootCheckError(context).code());
        assertFalse(sdk.checkOnboarding(host));
    }

    // ---- onboarding through the CAD device on the serial line ----

    @Test
    public void cadOnboardingOverTheSerialLine() throws Exception {
        // No CA server runs here; this flow gets its certificates from the CAD over the pty.
        init("8081");
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        // try-with-resources closes the pty only after both devices have stopped.
        try (PtyPair pty = new PtyPair()) {
            // Set before any controller is built, so the SDK's serial access opens the pty's slave
            // end.
            System.setProperty(ROUTE, pty.slave);
            // This device has a TestCa to sign with and gives CAD-0042 as its serial number.
            CadDevice cad = new CadDevice(new TestCa(), "CAD-0042", line(pty));
            cad.start();
            try {
                List<String> calls = Collections.synchronizedList(new ArrayList<>());
                // The FlowListener and the DownloadCallback record into the same synchronized
                // list, so their calls appear in one combined order.
                OnboardingController controller = new OnboardingController(OnboardingController.CertSource.CAD,
                        recorder(OnboardingController.FlowListener.class, calls), () -> false);
                controller.setDownloadCallback(recorder(OnboardingController.DownloadCallback.class, calls));

                // The SN probe.
                assertTrue(controller.runDownloadWithRetries());
                assertEquals("[onAttemptStarted, onRequestSent, onCertificateReceived(CAD-0042)]", calls.toString());

                // The load: the CAD signs the CSR and sends root, CAD and terminal certificates;
                // the root is not the pinned one.
                calls.clear();
                // startOnboarding returns false because the chain fails the root check; the calls
                // show key pair, CSR, download and certsAuth in order, ending in certsAuthError
                // with ROOT_REFUSED.
                assertFalse(controller.startOnboarding(context));
                assertEquals("[beforeGenerateCSR, keyPairGeneration, csrGeneration, beforeDownloadCertificates, "
                        + "certsReceivedSuccess, certsAuth, certsAuthError(" + ROOT_REFUSED + ")]", calls.toString());
                // The CAD kept the serial number and the info the terminal sent it, with the
                // info's newlines replaced by ", ".
                assertEquals(terminal.getSN(), cad.getTerminalSn());
                assertEquals(terminal.getInfo().replace("\n", ", "), cad.getTerminalInfo());
                // awaitReply waits until the device has read the client's answer to its last
                // frame; both devices expect 0x06.
                assertEquals(0x06, awaitReply(cad));
            } finally {
                // Stopping the first device before starting the second leaves a single reader on
                // the shared pty.
                cad.stop();
            }

            // A CAD that refuses the load: reported as certificates not received.
            CadDevice refusing = new CadDevice(null, "CAD-0042", line(pty));
            refusing.start();
            try {
                List<String> calls = Collections.synchronizedList(new ArrayList<>());
                // The outcome is awaited with awaitLast rather than checked at once after onStart.
                new BackgroundOnboarding(CertificateDownloaderFactory.DownloadMode.CAD,
                        recorder(OnboardingListener.class, calls), () -> false).onStart(context);
                awaitLast(calls, "certsReceiveError");
                // beforeDownloadCertificates appears twice before the error, and no certsAuth
                // follows, so the root check never runs.
                assertEquals("[beforeGenerateCSR, keyPairGeneration, csrGeneration, beforeDownloadCertificates, "
                        + "beforeDownloadCertificates, certsReceiveError]", calls.toString());
                assertEquals(0x06, awaitReply(refusing));
            } finally {
                refusing.stop();
            }
        }
    }
}
