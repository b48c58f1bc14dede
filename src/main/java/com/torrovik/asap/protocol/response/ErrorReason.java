/*
 * Error reasons with integer values 0 to 4; note that NO_ERROR is 3, not 0.
 */
package com.torrovik.asap.protocol.response;

public enum ErrorReason {

    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
    REFUSED_BY_HOST(1),
    REFUSED_BY_TERMINAL(2),
    NO_ERROR(3),
    OTHER_ERROR(4); //any other error reason

    public final int value;

    ErrorReason(int i) {
        this.value = i;
    }

    /**
     * Searches values() in order and returns null for any integer without a matching constant, for
     * example 7.
     */
    public static ErrorReason fromValue(int value) {
        for (ErrorReason er : values()) {
            if (er.value == value) {
                return er;
            }
        }
        return null;
    }

}
