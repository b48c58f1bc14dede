/*
 * Terminal message carrying three extra strings, under DEVICE_CERT, CAD_CERT and SALT, alongside
 * the base fields.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateMessage extends TerminalMessage {

    @Expose
    @SerializedName("DEVICE_CERT")
    private String deviceCert;
    @Expose
    @SerializedName("CAD_CERT")
    private String cadCert;
    @Expose
    @SerializedName("SALT")
    private String salt;

    public CertificateMessage(){}

    /**
     * Copies the base fields and all three strings, so calculateMAC, which serializes the copy,
     * covers the certificates and salt too. A null argument throws NullPointerException.
     */
    public CertificateMessage(CertificateMessage aOther) {
        this.commandId = aOther.commandId;
        this.MAC = aOther.MAC;
        this.errorCode = aOther.errorCode;
        this.terminalSN = aOther.terminalSN;
        this.cadCert = aOther.cadCert;
        this.deviceCert = aOther.deviceCert;
        this.salt = aOther.salt;
    }


    @Override
    public TerminalMessage copy() {
        return new CertificateMessage(this);
    }

    public String getDeviceCert() {
        return deviceCert;
    }

    public void setDeviceCert(String deviceCert) {
        this.deviceCert = deviceCert;
    }

    public String getCadCert() {
        return cadCert;
    }

    public void setCadCert(String cadCert) {
        this.cadCert = cadCert;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

}
