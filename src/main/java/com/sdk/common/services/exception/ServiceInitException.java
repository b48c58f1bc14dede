package com.sdk.common.services.exception;

/**
 * A service client could not be set up from its settings (for example an unusable base URL).
 */
public class ServiceInitException extends SdkException {

    public ServiceInitException() {
    }
}
