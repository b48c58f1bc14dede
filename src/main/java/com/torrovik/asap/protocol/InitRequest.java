package com.torrovik.asap.protocol;

/**
 * INIT request body: the client certificate chain as PEM, leaf first.
 */
public class InitRequest {

    @ASAPField(fieldCode = ASAPFieldConstants.CERTS_PEM_CODE, format = Format.STR)
    private String pem;

    public InitRequest() {
    }

    public InitRequest(String pem) {
        this.pem = pem;
    }

    public String getPem() {
        return pem;
    }
}
