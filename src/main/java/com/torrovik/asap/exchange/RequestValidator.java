/*
 * Shared header checks run by the INIT, AUTH and XCHG handlers before any signature or crypto
 * work; each failing check throws an AsapException with its own code.
 */
package com.torrovik.asap.exchange;

import androidx.annotation.NonNull;

import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;

abstract class RequestValidator {

    /**
     * True for any non-null, non-empty string.
     */
    private boolean isNonBlank(String s, String value) {
        return s != null && !s.isEmpty();
    }

    /**
     * Validates protocol envelope requirements before crypto processing.
     *
     * @param req request wrapper with header/body/tail.
     * @throws AsapException header validation error.
     */
    void validateHeader(@NonNull RequestWrapper req) throws AsapException {
        Head head = req.getHead();

        // Any non-empty version string passes this check.
        if (!isNonBlank(head.getVersion(), "1.0")) {
            throw new AsapException(10);
        }

        String authToken = head.getAuth();
        if (authToken == null || authToken.isEmpty()) {
            throw new AsapException(11);
        }

        int msgId = head.getId();
        // Zero is a valid id; only negative values fail.
        if (msgId < 0) {
            throw new AsapException(13);
        }
    }
}
