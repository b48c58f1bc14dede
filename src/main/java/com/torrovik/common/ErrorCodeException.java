/*
 * Serves as the base for checked exceptions that carry an ErrorCode beside the message.
 */
package com.torrovik.common;

public abstract class ErrorCodeException extends Exception {
    private final ErrorCode code;

    public ErrorCodeException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCodeException(ErrorCode code) {
        // With no message given, the message is left as an empty string.
        this(code, "");
    }

    public ErrorCode getErrorCode() {
        return code;
    }
}
