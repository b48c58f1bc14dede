/*
 * Carries one certificate string under the CERTIFICATE key; the field is final with a getter only,
 * and copy() returns a new instance built by the copy constructor, the only constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateDetails extends BaseDetails{
    @SerializedName("CERTIFICATE")
    @Expose
    private final String certificate;

    public CertificateDetails(CertificateDetails other){
        super(other);
        this.certificate = other.certificate;
    }

    public String getCertificate() {
        return certificate;
    }

    @Override
    public BaseDetails copy() {
        return new CertificateDetails(this);
    }
}
