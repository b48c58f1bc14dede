/*
 * Checked error defaulting to RklError.ERROR_ROOT_BLACKLIST; checkRootFingerprint throws it when
 * the stored root's fingerprint doesn't match ROOT_FINGERPRINT.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.remotekeyload.RklError;

public class RootBlacklistedException extends ErrorCodeException {

    public RootBlacklistedException(ErrorCode errorCode) {
        super(errorCode);
    }

    public RootBlacklistedException() {
        this(RklError.ERROR_ROOT_BLACKLIST);
    }
}
