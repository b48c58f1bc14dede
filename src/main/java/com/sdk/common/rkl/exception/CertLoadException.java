/*
 * Codeless checked exception that RklStorage.loadKdmCert declares, passed on by getRklCert and the
 * Kdm checks.
 */
package com.sdk.common.rkl.exception;

public class CertLoadException extends Exception {
}
