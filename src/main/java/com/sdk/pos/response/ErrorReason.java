package com.sdk.pos.response;

/// <summary>
/// Specifies failure reason
/// </summary>
public enum ErrorReason {
    /// <summary>
    /// Transaction cancelled by user or user timeout
    /// </summary>
    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),

    /// <summary>
    /// Transaction is declined by host side
    /// </summary>
    REFUSED_BY_HOST(1),

    /// <summary>
    /// Transaction is declined by terminal
    /// </summary>
    REFUSED_BY_TERMINAL(2),

    /// <summary>
    /// Transaction accepted OK (no error)
    /// </summary>
    NO_ERROR(3),

    /// <summary>
    /// Another reason of error occurred
    /// </summary>
    OTHER_ERROR(4);

    /**
     * Numeric code per reason. fromValue matches on it, so each code must stay unique.
     */
    public final int value;

    private ErrorReason(int value) {
        this.value = value;
    }

    /**
     * Linear scan over all constants. Returns null, not an exception, for any code outside 0 to 4,
     * so callers must handle null.
     */
    public static ErrorReason fromValue(int value){
        for(ErrorReason i: ErrorReason.values()){
            if(i.value == value){
                return i;
            }
        }
        return null;
    }
}
