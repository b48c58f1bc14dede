/*
 * Checked exception that carries no message or cause; only a no-argument constructor exists.
 */
package com.sdk.common.services.exception;

/**
 * Excepciones de SDKCommon.
 *
 */

public class SdkException extends Exception {

    public SdkException() {
    }
}
