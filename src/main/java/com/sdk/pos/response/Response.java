package com.sdk.pos.response;

/**
 * Common part of the results parseResponse returns: approval and the reason of a failure.
 */
public abstract class Response {

    private boolean success;

    /**
     * Defaults to OTHER_ERROR, as in the terminal's response, so an unset reason never reads as a
     * user cancel.
     */
    private ErrorReason errorReason = ErrorReason.OTHER_ERROR;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ErrorReason getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(ErrorReason errorReason) {
        this.errorReason = errorReason;
    }
}
