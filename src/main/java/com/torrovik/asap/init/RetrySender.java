/*
 * Repeats a request through the transport until a reply arrives, the retry windows run out, or
 * cancel is called; each window lasts timeoutMs, and each exchange within it lasts up to
 * exchangeTimeoutMs.
 */
package com.torrovik.asap.init;

import android.content.Context;

import com.torrovik.asap.Transport;
import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.TimeoutException;
import com.torrovik.asap.protocol.ResponseWrapper;

import java.nio.charset.StandardCharsets;

class RetrySender {
    private final long exchangeTimeoutMs;
    private final long timeoutMs;
    private final int maxAttempts;
    /**
     * Volatile so that a cancel from another thread is seen by the loop.
     */
    private volatile boolean cancelled = false;

    RetrySender(long timeoutMs, int maxAttempts, long exchangeTimeoutMs) {
        this.timeoutMs = timeoutMs;
        this.maxAttempts = maxAttempts;
        this.exchangeTimeoutMs = exchangeTimeoutMs;
    }

    /**
     * A negative timeoutMs disables the limit; otherwise a window ends once more than timeoutMs
     * plus 20 ms have passed.
     */
    private boolean isTimedOut(long startTime, long timeoutMs) {
        return timeoutMs >= 0 && ((System.currentTimeMillis() - startTime) > timeoutMs + 20);
    }

    /**
     * Example with timeoutMs 2000 and maxAttempts 3: the windows end after about 2020, 4040 and
     * 6060 ms, and the end of the third throws TimeoutException. A maxAttempts below 1 never
     * equals attempts, so no timeout is thrown.
     */
    ResponseWrapper sendWithRetries(Context context, String request, Transport transport) throws AsapException {
        long startTime = System.currentTimeMillis();
        int attempts = 1;
        while (!cancelled) {
            if (isTimedOut(startTime, timeoutMs)) {
                if (attempts == maxAttempts) {
                    throw new TimeoutException("Timeout exception");
                } else {
                    startTime = System.currentTimeMillis();
                    attempts++;
                }
            }

            byte[] result = null;
            try {
                byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
                result = transport.exchange(context, requestBytes, exchangeTimeoutMs);
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            if (result != null) {
                return ResponseWrapper.fromResult(result);
            }
        }

        // Reached only after cancel.
        return null;
    }

    public void cancel() {
        cancelled = true;
    }
}
