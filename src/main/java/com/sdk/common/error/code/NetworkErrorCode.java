package com.sdk.common.error.code;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/**
 * The {@link NetworkErrorCode} enumeration represents error codes for network-related issues.
 * Each enum constant corresponds to a specific network error and is associated with a unique code.
 *
 * <p>This enum provides functionality to look up an error code by its name, retrieve the module code,
 * and obtain the error code as a string.</p>
 *
 * @see ErrorCode
 * @see ModuleCode
 */
public enum NetworkErrorCode implements ErrorCode {
    /**
     * Each constant carries an explicit local code from 1 to 17, so reordering the constants does
     * not change their codes. New constants need a code that is not already used.
     */
    SOCKET_TIMEOUT(1),
    CONNECTION(2),
    SOCKET(3),
    CONNECTION_SHUTDOWN(4),
    EMPTY_RESPONSE(5),
    UNKNOWN_HOST(6),
    SSL_PEER_UNVERIFIED(7),
    SSL_HANDSHAKE(8),
    SSL_PROTOCOL(9),
    SSL(10),
    ROUTE(11),
    UNKNOWN_SERVICE(12),
    RUNTIME(13),
    NETWORK(14),
    NOT_INITIALIZED(15),
    HTTP_ERROR(16),
    JSON_SYNTAX(17);

    private final int code;

    /**
     * Constructor for the {@link NetworkErrorCode} enum.
     *
     * @param code The error code associated with this enum constant.
     */
    NetworkErrorCode(int code) {
        this.code = code;
    }

    /**
     * Looks up an error code enum by its name.
     *
     * @param name The name of the error code to look up.
     * @return The corresponding {@link NetworkErrorCode} if found, null otherwise.
     */
    public static NetworkErrorCode loookup(String name) {
        // This scans every constant and compares names exactly, so case matters. A null or unknown
        // name returns null instead of throwing the way valueOf does.
        for (NetworkErrorCode errorCode : values()) {
            if (errorCode.name().equals(name)) {
                return errorCode;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_NETWORK;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValue() {
        return code;
    }

    /**
     * Gets the error code as a string.
     *
     * @return A string representation of the error code.
     */
    @Override
    public String code() {
        // The module value sits in the thousands and the local code in the units. For example, a
        // module value of 3 gives "3001" for SOCKET_TIMEOUT. A local code of 1000 or more would
        // spill into the next module's range.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
