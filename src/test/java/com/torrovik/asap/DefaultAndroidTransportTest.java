/*
 * Runs the cashbox and terminal sides of the INTENT transport inside one Robolectric process,
 * where requests and replies travel as broadcasts delivered on the main looper. Blocking client
 * calls run on a single worker thread while the test thread keeps idling the main looper in await
 * until the worker's future completes. One test sends a full sale request through sessions that
 * both sides set up from shared test keys and secrets; the others use DefaultAndroidTransport
 * directly to check that a reply tagged for a different request is dropped and that another
 * package neither sends to nor hears the transport's actions. Teardown stops the worker and
 * switches back to TWO_POINT mode.
 */
package com.torrovik.asap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.torrovik.asap.crypto.TestPki;
import com.torrovik.asap.error.TimeoutException;
import com.torrovik.asap.exchange.RecordingHandler;
import com.torrovik.asap.exchange.ServerEndpoint;
import com.torrovik.asap.exchange.ServerSessions;
import com.torrovik.asap.init.ClientSessions;
import com.torrovik.asap.init.TerminalClient;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.SaleResponse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The INTENT transport, cashbox and terminal side in one process talking by broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultAndroidTransportTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Client calls wait for a reply that can only be delivered while the main looper is idled, so
     * they have to run off the test thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // Interrupts a call that is still waiting, for example after a failed assertion.
        worker.shutdownNow();
        // Leave no INTENT transport bound to this test's application behind.
        TransportHolder.setMode(Transport.TransportMode.TWO_POINT);
        // Both holders are asked for their transport after the mode switch, so they hand out
        // TWO_POINT transports rather than the INTENT ones from this test.
        TransportHolder.ClientTransportHolder.getTransport();
        TransportHolder.ServerTransportHolder.getTransport();
    }

    private static String randomB64() {
        // 16 random bytes encode as a 24-character Base64 string.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Runs the main looper (where broadcasts are delivered) until the call on the worker ends. */
    private static <T> T await(Future<T> call) throws Exception {
        // At most 30 s; each loop idles the looper, sleeps 5 ms and then checks the deadline.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            assertTrue("no answer", System.currentTimeMillis() < deadline);
        }
        // get() returns the worker's result or wraps its exception in an ExecutionException, which
        // the timeout test depends on.
        return call.get();
    }

    @Test
    public void saleTravelsByBroadcastToTheTerminalSideAndBack() throws Exception {
        TestPki server = new TestPki("terminal");
        TestPki client = new TestPki("cashbox");
        RecordingHandler handler = new RecordingHandler();
        // Set before the endpoint and client are created, so both of them communicate by
        // broadcasts.
        TransportHolder.setMode(Transport.TransportMode.INTENT);
        ServerEndpoint endpoint = ServerSessions.fresh(context, server.chainPem(), server.privateKeyPem(), handler);
        String authRandom = randomB64();
        String token = randomB64();
        // The terminal side gets the token, the random value and the cashbox certificate chain, as
        // if initialisation had already taken place.
        ServerSessions.seedInit(endpoint, token, authRandom, client.chain);
        TerminalClient terminalClient = TerminalClient.getInstance();
        terminalClient.setPrivateKeyFromString(client.privateKeyPem());
        // The cashbox side gets the same token and random value together with the terminal's
        // chain, so both sides agree without running init.
        ClientSessions.afterInit(terminalClient, authRandom, token, new ArrayList<>(server.chain));

        SaleResponse sale = await(worker.submit(
                () -> terminalClient.request(context, new SaleRequest(700, 643), SaleResponse.class)));

        // The amount of 700 sent in the request comes back in the response.
        assertEquals(700, sale.getAmount());
        assertEquals("777", sale.getAuthCode());
        // The handler saw exactly one sale, with the request's two values.
        assertEquals("[sale 700 643]", handler.calls.toString());
    }

    @Test
    public void replyTaggedForAnotherRequestIsDropped() throws Exception {
        DefaultAndroidTransport serverSide = new DefaultAndroidTransport(DefaultAndroidTransport.TransportRole.SERVER);
        // A one-element array, so the receive lambda can read a flag the test changes later.
        boolean[] tagOther = {false};
        serverSide.receive(context, data -> {
            // Normally the reply is tagged with the request it answers; once the flag is set it is
            // tagged with other bytes.
            serverSide.setClientData(tagOther[0] ? "another request".getBytes(StandardCharsets.UTF_8) : data);
            serverSide.send(context, ("reply to " + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        DefaultAndroidTransport clientSide = new DefaultAndroidTransport(DefaultAndroidTransport.TransportRole.CLIENT);

        byte[] reply = await(worker.submit(() -> clientSide.exchange(context, "first".getBytes(StandardCharsets.UTF_8), 5000)));
        // A correctly tagged reply is accepted and handed back to exchange.
        assertArrayEquals("reply to first".getBytes(StandardCharsets.UTF_8), reply);

        tagOther[0] = true;
        try {
            // Only 300 ms, because the wrongly tagged reply is dropped and nothing else will
            // arrive.
            await(worker.submit(() -> clientSide.exchange(context, "second".getBytes(StandardCharsets.UTF_8), 300)));
            fail();
        } catch (ExecutionException e) {
            // The cause is the transport library's own TimeoutException, not
            // java.util.concurrent's.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TimeoutException);
        }
    }

    @Test
    public void broadcastsReachOnlyHoldersOfTheTransportPermission() throws Exception {
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        shadowOf(context.getPackageManager()).installPackage(otherApp);
        // A context of another installed package, which registers and sends broadcasts under that
        // package's name.
        Context other = context.createPackageContext(otherApp.packageName, 0);
        List<String> heard = new ArrayList<>();
        DefaultAndroidTransport serverSide = new DefaultAndroidTransport(DefaultAndroidTransport.TransportRole.SERVER);
        serverSide.receive(context, data -> heard.add("server: " + new String(data, StandardCharsets.UTF_8)));
        // Listens on the server action, where the server side's reply goes out.
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add("listener: " + new String(intent.getByteArrayExtra("ASAP_DATA"), StandardCharsets.UTF_8));
            }
        }, new IntentFilter("com.torrovik.asap.DefaultAndroidTransport.SERVER_ACTION"));

        Intent forged = new Intent("com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION");
        forged.putExtra("ASAP_DATA", "forged".getBytes(StandardCharsets.UTF_8));
        // Sent by the other package on the client action that the server side listens to.
        other.sendBroadcast(forged);
        serverSide.setClientData("request".getBytes(StandardCharsets.UTF_8));
        // setClientData comes before send, as in the other tests, so the reply is tagged for a
        // request.
        serverSide.send(context, "reply".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the forged request reached the server nor the reply reached the other package.
        assertEquals("[]", heard.toString());
    }
}
