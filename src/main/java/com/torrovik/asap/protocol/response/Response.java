package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

/**
 * Super class for all the response messages coming from the terminal to the station
 */
public abstract class Response {

    @ASAPField(fieldCode = 100, format = Format.INT)
    protected int success;

    /**
     * Defaults to OTHER_ERROR (4), not 0, so an unset field never reads as a user cancel.
     */
    @ASAPField(fieldCode = 101, format = Format.INT)
    protected int errorReason = ErrorReason.OTHER_ERROR.value;

    /**
     * @return true if the transaction is approved or false otherwise.
     */
    public boolean isSuccess() {
        // Only 1 means approved. 0 or any other value gives false.
        return success == 1;
    }

    /**
     * @param success if true indicates approval otherwise indicates refusal
     */
    public void setSuccess(boolean success) {
        this.success = success ? 1 : 0;
    }

    /**
     * @return an instance of {@link ErrorReason}
     */
    public ErrorReason getErrorReason() {
        // Returns null for a stored code outside ErrorReason.
        return ErrorReason.fromValue(errorReason);
    }

    /**
     * @param errorReason the reason for the error
     */
    public void setErrorReason(ErrorReason errorReason) {
        // A null argument throws NullPointerException.
        this.errorReason = errorReason.value;
    }

}
