/*
 * Links two in-process pipes, one per role, held as static singletons. Send on either pipe
 * delivers straight to the other through deliver, which stores the bytes, invokes that pipe's
 * callback and releases its latch. A server calls receive to register a callback. A client calls
 * exchange, which resets its data, sends, and waits on a fresh latch until the reply is delivered
 * back or the timeout passes. Because deliver runs the callback on the sender's thread, a reply
 * sent from inside the callback reaches the client before it starts waiting, and the released
 * latch returns at once.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrovik.asap.error.TimeoutException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransportFactory {
    protected static final PipeTransport clientPipe = new ClientPipe();

    protected static final PipeTransport serverPipe = new ServerPipe();

    abstract static class PipeTransport implements Transport {
        /**
         * Volatile, so a value written by deliver on another thread is seen by the waiting
         * exchange.
         */
        protected volatile byte[] data;
        protected Transport.ReceiveCallback callback;
        private CountDownLatch latch;

        private boolean awaitReply(long timeout) {
            long started = System.currentTimeMillis();
            try {
                latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Elapsed-time check: a reply after 200 ms of a 1000 ms timeout gives false, and only
            // a full wait gives true, after which exchange also checks data.
            return (System.currentTimeMillis() - started >= timeout);
        }

        public void setCallback(final Transport.ReceiveCallback callback) {
            this.callback = callback;
        }

        @Override
        public byte[] receive(Context context, final ReceiveCallback callback) {
            data = null;
            setCallback(callback);
            return data;
        }

        @Nullable
        @Override
        public byte[] exchange(Context context, final byte[] payload, final long timeout) throws TimeoutException {
            this.data = null;
            // The latch is created before send, so a reply delivered synchronously during send has
            // already counted it down.
            this.latch = new CountDownLatch(1);
            send(context, payload);
            if (awaitReply(timeout) && this.data == null)
                throw new TimeoutException();
            return data;
        }

        @Override
        public void stop() {
        }

    }

    static class ServerPipe extends PipeTransport {
        @Override
        public void send(final Context context, final byte[] payload) {
            deliver(TransportFactory.clientPipe, payload);
        }
    }

    static class ClientPipe extends PipeTransport {
        @Override
        public void send(final Context context, final byte[] payload) {
            deliver(TransportFactory.serverPipe, payload);
        }
    }

    public static PipeTransport getClientPipe() {
        return TransportFactory.clientPipe;
    }

    public static PipeTransport getServerPipe() {
        return TransportFactory.serverPipe;
    }

    /**
     * Synchronized on the class, so deliveries from different threads run one at a time; the
     * callback runs before the latch is released.
     */
    protected synchronized static void deliver(@NonNull PipeTransport pipe, byte[] data) {
        pipe.data = data;
        if (pipe.callback != null)
            pipe.callback.onData(data);
        if (pipe.latch != null)
            pipe.latch.countDown();
    }

}
