package com.torrovik.asap.protocol;

/**
 * AUTH request body: Random 2 encrypted with the server's public key (Base64).
 */
public class AuthRequest {

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedAuthRandom2;

    public AuthRequest() {
    }

    public AuthRequest(String encryptedAuthRandom2) {
        this.encryptedAuthRandom2 = encryptedAuthRandom2;
    }

    public String getEncryptedAuthRandom2() {
        return encryptedAuthRandom2;
    }
}
