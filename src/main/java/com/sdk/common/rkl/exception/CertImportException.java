/*
 * Codeless checked exception that RklStorage.saveKdmCert declares, passed on by
 * RklCertChecker.importRklCert.
 */
package com.sdk.common.rkl.exception;

public class CertImportException extends Exception {
}
