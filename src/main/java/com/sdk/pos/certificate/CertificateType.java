package com.sdk.pos.certificate;

/**
 * Reordering these constants changes their ordinal() values and compareTo order.
 */
public enum CertificateType {
    /// <summary>
    /// Terminal certificate
    /// </summary>
    TERMINAL,
    /// <summary>
    /// CAD certificate
    /// </summary>
    CAD,
    /// <summary>
    /// Root certificate
    /// </summary>
    ROOT
}
