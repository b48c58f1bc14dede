/*
 * Shared timing constants, most in milliseconds; SYNC_TIMEOUT_MS is the stop-list update command's
 * timeout, and SHORT_TIMEOUT_MS is how long its report form stays up.
 */
package com.sdk.common.messages.aria.common;

public class Timeouts {

    public static final int LONG_TIMEOUT_MS = 180000;
    public static final int SHORT_TIMEOUT_MS = 30000;
    public static final int PRINT_TIMEOUT_MS = 2500;
    public static final int PIN_TIMEOUT_MS = 30000;
    public static final int CARD_TIMEOUT_MS = 30000;
    public static final int FORM_TIMEOUT_MS = 30000;
    public static final int STEP_TIMEOUT_MS = 30000;
    public static final int MAX_TIMEOUT_MS = 60000;
    public static final int RETRY_DELAY_MS = 15000;
    public static final int UPLOAD_TIMEOUT_MS = 90000;
    public static final int CONFIRM_TIMEOUT_MS = 45000;
    public static final int DOWNLOAD_TIMEOUT_MS = 45000;
    public static final int SYNC_TIMEOUT_MS = 300000;
    /**
     * A count of attempts, not a time.
     */
    public static final int MAX_ATTEMPTS = 100;
    public static final int READ_DELAY_MS = 3500;
    public static final int BRIEF_DELAY_MS = 1500;
    public static final int SHORT_WAIT_MS = 1500;
    public static final int SHORT_DELAY_MS = 3000;
    public static final int MEDIUM_TIMEOUT_MS = 10000;

}
