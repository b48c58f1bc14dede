/*
 * Transport contract: exchange sends a payload and waits up to a timeout for a reply, send only
 * sends, and receive registers a callback for incoming data.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.error.TimeoutException;

/**
 * Interface for transport layer of ASAP protocol
 */
public interface Transport {
    enum TransportMode {TWO_POINT, INTENT}

    interface ReceiveCallback {
        void onData(byte[] data);
    }

    @Nullable
    byte[] exchange(Context context, final byte[] payload, long timeout) throws TimeoutException;

    void send(Context context, final byte[] payload);

    byte[] receive(Context context, ReceiveCallback callback);

    void stop();
}
