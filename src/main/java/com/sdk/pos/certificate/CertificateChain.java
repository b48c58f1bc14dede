package com.sdk.pos.certificate;

import java.util.List;

/**
 * Mutable holder for a chain and its check result. setChain keeps the given list itself, so later
 * edits to that list show through getChain.
 */
public class CertificateChain {
    private List<CertificateInfo> chain;//the chain of certificates
    /**
     * A new instance reports false until setVerified(true) is called.
     */
    private boolean verified;//set to true if the chain is valid
    private CertificateChainType type;//the chain type

    public List<CertificateInfo> getChain() {
        return chain;
    }

    public void setChain(List<CertificateInfo> chain) {
        this.chain = chain;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public CertificateChainType getType() {
        return type;
    }

    public void setType(CertificateChainType type) {
        this.type = type;
    }

}
