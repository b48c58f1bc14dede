/*
 * Request body for the certificate call, carrying one csr string sent under the JSON key "csr".
 */
package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CsrRequest {

    @SerializedName("csr")
    @Expose
    private String csr;

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }
}
