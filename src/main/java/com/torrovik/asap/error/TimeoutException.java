/*
 * Thrown by RetrySender once its last retry window ends; timeouts of single exchanges are
 * swallowed there.
 */
package com.torrovik.asap.error;

public class TimeoutException extends AsapException {
    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }
}
