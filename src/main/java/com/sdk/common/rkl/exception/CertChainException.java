/*
 * Codeless checked exception; RklCertChecker throws it when the Kdm certificate fails verification
 * against the root.
 */
package com.sdk.common.rkl.exception;

public class CertChainException extends Exception {
}
