package com.torrovik.asap.protocol;

/**
 * INIT response body: the server certificate chain as PEM and Random 2 encrypted with the
 * client's public key (Base64).
 */
public class InitResponse {

    @ASAPField(fieldCode = ASAPFieldConstants.CERTS_PEM_CODE, format = Format.STR)
    private String pem;

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedAuthRandom;

    public InitResponse() {
    }

    public InitResponse(String pem, String encryptedAuthRandom) {
        this.pem = pem;
        this.encryptedAuthRandom = encryptedAuthRandom;
    }

    public String getPem() {
        return pem;
    }

    public String getEncryptedAuthRandom() {
        return encryptedAuthRandom;
    }
}
