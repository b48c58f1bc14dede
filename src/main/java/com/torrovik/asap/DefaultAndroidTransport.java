/*
 * Carries ASAP payloads between two processes as broadcasts restricted by a permission. A CLIENT
 * instance sends CLIENT_ACTION and listens for SERVER_ACTION, and a SERVER instance does the
 * reverse. On the client, exchange registers a ClientBroadcastReceiver and broadcasts the payload
 * with a Base64 digest of it as verification. It then blocks on a one-shot latch until a reply
 * carrying the same digest arrives or the timeout passes. On the server, receive registers a
 * ServerBroadcastReceiver that stores each incoming payload and verification on the transport and
 * hands the payload to the callback. Receivers reach the transport only through a static weak
 * reference, so the transport must stay referenced elsewhere to keep receiving.
 */
package com.torrovik.asap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrovik.asap.error.TimeoutException;
import com.torrovik.asap.util.Base64Codec;
import com.torrovik.asap.util.Hashes;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Default transport for ASAP protocol. It is based on Intent and BroadcastReceiver.
 */
public class DefaultAndroidTransport implements Transport {
    /**
     * Bundle keys shared by both roles; the client receiver compares the verification string
     * verbatim.
     */
    private static final String VERIFICATION_KEY = "ASAP_VERIFICATION";
    private static final String DATA_KEY = "ASAP_DATA";
    private static final String CLIENT_ACTION = "com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION";
    private static final String SERVER_ACTION = "com.torrovik.asap.DefaultAndroidTransport.SERVER_ACTION";
    /** Signature permission (declared in the manifest) that both sender and receiver must hold. */
    private static final String PERMISSION = "com.torrovik.asap.permission.TRANSPORT";

    /**
     * Enumeration to set the role of the transport (SERVER or CLIENT); it decides the action sent and the action listened to by the BroadcastReceiver
     */
    public enum TransportRole {
        SERVER, CLIENT
    }

    private TransportRole type;

    /**
     * Last payload taken from a broadcast; it is cleared at the start of exchange and receive so a
     * value left from an earlier call is dropped.
     */
    private byte[] result;

    /**
     * One-shot latch recreated by each exchange; the client receiver counts it down once a
     * matching reply is stored.
     */
    private CountDownLatch waiter;

    /**
     * Bytes whose digest send puts under VERIFICATION_KEY. Exchange sets it to the outgoing
     * payload. A server replying with send must set it to the client's request, so that the
     * client's comparison against its own payload digest succeeds.
     */
    private byte[] clientData;

    /**
     * Set by exchange and never cleared in this class, so the client receiver keeps accepting
     * matching replies after the first one.
     */
    private boolean waitResponse;

    /**
     * On the client, this is the digest a reply must carry; on the server, it is overwritten with
     * the verification of each incoming request.
     */
    private String verification;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Action this instance broadcasts; the receiver filters on the opposite action, so an instance
     * does not hear its own broadcasts.
     */
    private String currentAction;

    /**
     * Context the current receiver was registered with, kept so the receiver can be unregistered
     * before a new one replaces it.
     */
    private Context receiverContext;

    /**
     * Constructor for this default transport class
     *
     * @param type the role of this transport, SERVER or CLIENT
     */
    public DefaultAndroidTransport(TransportRole type) {
        if (type == TransportRole.SERVER) {
            this.currentAction = SERVER_ACTION;
        } else {
            this.currentAction = CLIENT_ACTION;
        }
        this.type = type;
    }

    /**
     * Will wait for a reply up to a specific timeout
     *
     * @param timeout the timeout in milliseconds
     *
     * @return true if the whole timeout elapsed while waiting
     */
    private boolean waitReply(long timeout) {
        // Measures elapsed time instead of using the boolean from await. With a 1000 ms timeout
        // and a reply at 300 ms this returns false. Waiting the full 1000 ms returns true even if
        // a reply landed at the very end, which exchange handles by also checking result.
        long started = System.currentTimeMillis();
        try {
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; an early interrupt then reports false, so exchange
            // returns whatever result holds, possibly null, instead of throwing.
            Thread.currentThread().interrupt();
        }
        return (System.currentTimeMillis() - started >= timeout);
    }

    /**
     * Will open a receiver. On the default Android transport, the receiver is a BroadcastReceiver wrapping the received payload in a Bundle.
     *
     * @param context a valid activity context
     */
    private void startReceiver(final Context context, final ReceiveCallback callback) {
        // Unregisters any previous receiver first, so at most one receiver is registered per
        // transport.
        if (receiverContext != null)
            stopReceiver(receiverContext);
        // Always a ServerBroadcastReceiver here, since that is the receiver that forwards payloads
        // to a callback.
        broadcastReceiver = new ServerBroadcastReceiver();
        ((ServerBroadcastReceiver) broadcastReceiver).setTransport(this);
        ((ServerBroadcastReceiver) broadcastReceiver).setReceiver(callback);
        IntentFilter filter;
        // Listens for the opposite role's action; the permission argument limits delivery to
        // senders holding PERMISSION.
        filter = type == TransportRole.SERVER ? new IntentFilter(CLIENT_ACTION) : new IntentFilter(SERVER_ACTION);
        context.registerReceiver(broadcastReceiver, filter, PERMISSION, null);
        receiverContext = context;
    }

    /**
     * Variant used by exchange: it picks the receiver class by role, so a client gets the
     * latch-driven ClientBroadcastReceiver and no callback is set.
     */
    private void startReceiver(final Context context) {
        if (receiverContext != null)
            stopReceiver(receiverContext);
        if (type == TransportRole.SERVER) {
            broadcastReceiver = new ServerBroadcastReceiver();
            ((ServerBroadcastReceiver) broadcastReceiver).setTransport(this);
        } else {
            broadcastReceiver = new ClientBroadcastReceiver();
            ((ClientBroadcastReceiver) broadcastReceiver).setTransport(this);
        }

        IntentFilter filter;
        filter = type == TransportRole.SERVER ? new IntentFilter(CLIENT_ACTION) : new IntentFilter(SERVER_ACTION);
        context.registerReceiver(broadcastReceiver, filter, PERMISSION, null);
        receiverContext = context;
    }

    /**
     * Will close the active receiver
     *
     * @param context a valid application context
     */
    private void stopReceiver(Context context) {
        // The null check makes a repeated stop harmless; receiverContext is cleared either way.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        receiverContext = null;
    }

    public void setClientData(byte[] data) {
        this.clientData = data;
    }

    @Nullable
    @Override
    public byte[] exchange(Context context, final byte[] payload, long timeout) throws TimeoutException {
        // Result and latch are reset, and the receiver is registered if none exists, all before
        // broadcasting, so a fast reply is not missed or mixed with an old one.
        this.result = null;
        waiter = new CountDownLatch(1);
        if (broadcastReceiver == null)
            startReceiver(context);

        // The expected verification is the same Base64 digest that send attaches; setClientData
        // stores the payload so send computes it from the same bytes.
        this.verification = Base64Codec.encode(Hashes.Digest.digest(payload));
        waitResponse = true;
        setClientData(payload);
        send(context, payload);
        // Throws only when the full timeout passed with nothing stored; a reply that sets result
        // right at the deadline is still returned.
        if (waitReply(timeout) && this.result == null)
            throw new TimeoutException();
        return result;
    }

    @Override
    public void send(final Context context, final byte[] payload) {
        final Bundle bundle = new Bundle();
        bundle.putByteArray(DATA_KEY, payload);
        // Verification comes from clientData, not from payload, so on a server reply it identifies
        // the request being answered.
        bundle.putString(VERIFICATION_KEY, Base64Codec.encode(Hashes.Digest.digest(clientData)));
        final Intent intent = new Intent();
        intent.setAction(currentAction);
        intent.putExtras(bundle);
        // Delivered only to receivers registered with PERMISSION.
        context.sendBroadcast(intent, PERMISSION);

    }

    @Override
    public byte[] receive(final Context context, final ReceiveCallback callback) {
        // Incoming data reaches the callback later; the value returned is the result field just
        // after it was cleared and the receiver registered.
        this.result = null;
        startReceiver(context, callback);
        return result;
    }

    @Override
    public void stop() {
    }

    /**
     * Server-side receiver: it accepts only CLIENT_ACTION intents, copies verification and data
     * into the transport, then calls the callback with the data.
     */
    public static class ServerBroadcastReceiver extends BroadcastReceiver {
        private ReceiveCallback received;
        /**
         * Static, so every instance of this class shares one transport reference and the latest
         * setTransport call wins.
         */
        private static WeakReference<DefaultAndroidTransport> transportReference;

        private void receiveFromClient(Context context, Intent intent) {
            Bundle data;
            String action = intent.getAction();
            if (action != null && action.equals(CLIENT_ACTION)) {
                // Drops the intent when no transport was set or the transport has been garbage
                // collected.
                if (transportReference == null || getTransport() == null)
                    return;
                data = intent.getExtras();
                if (data == null)
                    return;
                // Each request overwrites the transport's verification and result, so only the
                // latest request is kept.
                getTransport().verification = data.getString(VERIFICATION_KEY);
                getTransport().result = data.getByteArray(DATA_KEY);
                if (received != null)
                    received.onData(getTransport().result);
            }
        }

        private DefaultAndroidTransport getTransport() {
            return transportReference.get();
        }

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        public void onReceive(Context context, Intent intent) {
            receiveFromClient(context, intent);
        }

        public void setReceiver(ReceiveCallback received) {
            this.received = received;
        }
    }

    /**
     * Client-side receiver: it stores a reply and releases exchange only while a wait is in
     * progress and the reply's verification equals the digest of the sent payload.
     */
    public static class ClientBroadcastReceiver extends BroadcastReceiver {
        private static WeakReference<DefaultAndroidTransport> transportReference;

        private void receiveFromServer(Context context, Intent intent) {
            if (transportReference == null || getTransport() == null)
                return;
            if (getTransport().waiter != null && getTransport().waitResponse) {
                final Bundle data = intent.getExtras();
                if (data == null)
                    return;
                // The comparison discards replies to other requests; a mismatched reply leaves the
                // latch untouched, so exchange keeps waiting.
                if (getTransport().verification != null && getTransport().verification.equals(data.getString(VERIFICATION_KEY))) {
                    getTransport().result = data.getByteArray(DATA_KEY);
                    getTransport().waiter.countDown();
                }
            }
        }

        private DefaultAndroidTransport getTransport() {
            return transportReference.get();
        }

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveFromServer(context, intent);

        }
    }
}
