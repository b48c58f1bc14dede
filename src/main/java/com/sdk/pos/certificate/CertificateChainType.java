package com.sdk.pos.certificate;

/// <summary>
/// Describes which chain a CertificateChain holds.
/// </summary>
public enum CertificateChainType {
    /// <summary>
    /// Production chain: root, CAD and terminal certificates
    /// </summary>
    PRODUCTION
}
