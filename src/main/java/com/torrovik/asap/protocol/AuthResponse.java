package com.torrovik.asap.protocol;

/**
 * AUTH response body: Random 3 encrypted with the client's public key (Base64).
 */
public class AuthResponse {

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedXchgRandom;

    public AuthResponse() {
    }

    public AuthResponse(String encryptedXchgRandom) {
        this.encryptedXchgRandom = encryptedXchgRandom;
    }

    public String getEncryptedXchgRandom() {
        return encryptedXchgRandom;
    }
}
