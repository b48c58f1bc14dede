package com.sdk.pos.certificate;

/// <summary>
/// Describes the validation status of a certificate.
/// </summary>
public enum CertificateStatus {
    /// <summary>
    /// Certificate is valid
    /// </summary>
    OK,
    /// <summary>
    /// Certificate is expired
    /// </summary>
    EXPIRED,
    /// <summary>
    /// Certificate is missing
    /// </summary>
    MISSING
}
