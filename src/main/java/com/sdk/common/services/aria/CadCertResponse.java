/*
 * Gson model of the certificate service's reply: a success flag and a nested bundle of three
 * certificate strings. Every field carries @Expose, so the Expose-only Gson of the certificate
 * client fills it. The getters return the values exactly as parsed.
 */
package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CadCertResponse {

    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("body")
    @Expose
    private CertificateBundle body;

    public boolean isSuccess() {
        return success;
    }

    public CertificateBundle getBody() {
        return body;
    }

    public class CertificateBundle {
        @SerializedName("certificate")
        @Expose
        private String certificate;

        /**
         * The snake_case JSON keys map to camelCase fields here, for example "cad_certificate"
         * maps to cadCertificate.
         */
        @SerializedName("cad_certificate")
        @Expose
        private String cadCertificate;

        @SerializedName("root_certificate")
        @Expose
        private String rootCertificate;

        public String getCertificate() {
            return certificate;
        }

        public String getCadCertificate() {
            return cadCertificate;
        }

        public String getRootCertificate() {
            return rootCertificate;
        }
    }
}
