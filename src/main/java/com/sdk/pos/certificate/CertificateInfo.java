package com.sdk.pos.certificate;

import java.util.Date;

/**
 * One certificate of a chain: which one, its status and, when present, its notAfter date.
 */
public class CertificateInfo {
    private CertificateType type;
    private CertificateStatus status;
    private Date expirationDate;

    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    public CertificateStatus getStatus() {
        return status;
    }

    public void setStatus(CertificateStatus status) {
        this.status = status;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
