// Runs the example host app under Robolectric (the host here) with the stand-in
// servers started on 127.0.0.1: README "Start". Not a test: the default `mvn test` does not pick it up.
package com.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sdk.pos.AriaPaymentActivity;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import standin.CaServer;
import standin.TestCa;
import standin.aria.AriaServer;

/**
 * Starts the Aria server and CA server stand-ins, gives the merchant app client credentials from
 * the stand-in CA (its own key, certified by the CA's CAD key), starts ExampleActivity, and plays
 * the system's part: each activity the app starts for a result is run until it finishes and its
 * result is handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    private static final long LIMIT_MS = 5 * 60 * 1000;

    @Test
    public void run() throws Exception {
        CaServer ca = new CaServer();
        try (AriaServer aria = new AriaServer(Files.createTempDirectory("aria-server").toFile())) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair client = generator.generateKeyPair();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.ARIA_HOST, "127.0.0.1")
                    .putExtra(ExampleActivity.ARIA_PORT, String.valueOf(aria.getPort()))
                    .putExtra(ExampleActivity.CA_HOST, "127.0.0.1")
                    .putExtra(ExampleActivity.CA_PORT, ca.getPort())
                    .putExtra(ExampleActivity.CLIENT_CHAIN, chain(ca.getCa(), client))
                    .putExtra(ExampleActivity.CLIENT_KEY, pem("PRIVATE KEY", client.getPrivate().getEncoded()));
            ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

            long end = System.currentTimeMillis() + LIMIT_MS;
            while (!host.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
                if (started == null) {
                    Thread.sleep(50);
                    continue;
                }
                ActivityController<AriaPaymentActivity> payment =
                        Robolectric.buildActivity(AriaPaymentActivity.class, started.intent).setup();
                while (!payment.get().isFinishing() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                ShadowActivity finished = shadowOf(payment.get());
                payment.pause().stop().destroy();
                shadowOf(host).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
            }
            System.out.println("[run] requests the Aria server stand-in received: " + aria.getRequests().size());
            assertTrue("the example did not finish within " + LIMIT_MS + " ms", host.isDone());
        } finally {
            ca.stop();
        }
    }

    /** The client's certificate chain in PEM, leaf first: its CSR signed by the CA stand-in, then CAD and root. */
    private static String chain(TestCa ca, KeyPair client) throws Exception {
        StringWriter csr = new StringWriter();
        try (PemWriter writer = new PemWriter(csr)) {
            writer.writeObject(new PemObject("CERTIFICATE REQUEST", new JcaPKCS10CertificationRequestBuilder(
                    new X500Principal("CN=Example merchant app"), client.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(client.getPrivate())).getEncoded()));
        }
        X509Certificate leaf = ca.sign(csr.toString());
        return TestCa.pem(leaf) + TestCa.pem(ca.getCadCert()) + TestCa.pem(ca.getRootCert());
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject(type, der));
        }
        return out.toString();
    }
}
