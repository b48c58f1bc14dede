/*
 * Holds the three certificate strings of a chain both as named fields and as a list ordered root,
 * intermediate, signed. Each setter inserts at its fixed index, so the setters must run in that
 * order: List.add(index, value) needs the index to be no larger than the current size, e.g.
 * calling setSignedCert first on the empty list inserts at index 2 and throws
 * IndexOutOfBoundsException.
 */
package com.sdk.common.rkl.onboarding.downloader;

import java.util.ArrayList;
import java.util.List;

public class CertificateSet {
    public static final int INDEX_ROOT = 0;
    public static final int INDEX_INTERMEDIATE = 1;
    public static final int INDEX_SIGNED = 2;
    private final List<String> certificates = new ArrayList<>(3);
    private String signedCert = null;
    private String rootCert = null;
    private String intermediateCert = null;

    private boolean isNonEmpty(String s) {
        return  s != null && !s.isEmpty();
    }

    public String getIntermediateCert() {
        return intermediateCert;
    }

    public void setSignedCert(String signedCert) {
        certificates.add(INDEX_SIGNED, signedCert);
        this.signedCert = signedCert;
    }

    public String getSignedCert() {
        return signedCert;
    }

    public void setIntermediateCert(String intermediateCert) {
        certificates.add(INDEX_INTERMEDIATE, intermediateCert);
        this.intermediateCert = intermediateCert;
    }

    public String getRootCert() {
        return rootCert;
    }

    public void setRootCert(String rootCert) {
        certificates.add(INDEX_ROOT, rootCert);
        this.rootCert = rootCert;
    }

    public List<String> getCertificates() {
        return certificates;
    }

    /**
     * Calling a setter twice adds a fourth entry, so the size check also rejects repeated sets;
     * each named field must also be non-null and non-empty.
     */
    public boolean isComplete() {
        return certificates.size() == 3
                && isNonEmpty(getSignedCert())
                && isNonEmpty(getIntermediateCert())
                && isNonEmpty(getRootCert());
    }
}
