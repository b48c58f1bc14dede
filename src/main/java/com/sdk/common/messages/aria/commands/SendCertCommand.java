package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.CertificateDetails;
import com.sdk.common.messages.terminal.CertificateMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.rkl.exception.CertChainException;
import com.sdk.common.rkl.exception.CertImportException;
import com.sdk.common.rkl.exception.CertLoadException;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.utils.RandomBytesUtils;

import org.bouncycastle.util.encoders.Base64;

/**
 * Imports a certificate sent in the details and replies with certificate data. After the import it
 * reads the CAD certificate and the terminal certificate as hex, then adds a fresh Base64 salt.
 * Each step has its own CertError. The first failure returns at once, so fields set by earlier
 * steps stay in the response. Success is reported with the code "0".
 */
public class SendCertCommand extends AbstractCommand<CertificateDetails> {

    public SendCertCommand(SendCertCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        CertificateMessage response = new CertificateMessage();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // A missing or empty certificate is reported as the same verification error used for chain
        // and load failures.
        if (details.getCertificate() == null || details.getCertificate().isEmpty()) {
            response.setErrorCode(CertError.VERIFY_CERT_ERROR.code());
            return response;
        }

        try {
            RklCertChecker.importRklCert(context, details.getCertificate());
        } catch (CertChainException | CertLoadException | ReadCaCertException e) {
            Log.e(className, "KDM Signature error", e);
            response.setErrorCode(CertError.VERIFY_CERT_ERROR.code());
            return response;
        } catch (CertImportException e) {
            Log.e(className, "Save KDM Cert error", e);
            response.setErrorCode(CertError.SAVE_KDM_CERT_ERROR.code());
            return response;
        }

        try {
            String rootCert = RklCertChecker.getRklCertHex(context);
            response.setCadCert(rootCert);
        } catch (ReadCertException e) {
            Log.e(className, "Load CAD Cert error", e);
            response.setErrorCode(CertError.LOAD_CAD_CERT_ERROR.code());
            return response;
        }

        try {
            String rootCert = RklCertChecker.getTerminalCertHex(context);
            response.setDeviceCert(rootCert);
        } catch (ReadCertStateException e) {
            Log.e(className, "Load TERM Cert error", e);
            response.setErrorCode(CertError.LOAD_TERM_CERT_ERROR.code());
            return response;
        }

        // 16 random bytes encode to 24 Base64 characters, including two padding characters.
        byte[] genRandom = RandomBytesUtils.randomBytes(16);
        try {
            byte[] salt = Base64.encode(genRandom);
            response.setSalt(new String(salt));
        } catch (Exception e) {
            Log.e(className, "Base64 encode error", e);
            response.setErrorCode(CertError.GEN_RAND_ERROR.code());
            return response;
        }

        response.setErrorCode("0");
        return response;
    }

    @Override
    public AbstractCommand copy() {
        return new SendCertCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    /**
     * Error codes for this command. code() combines the module value and the entry's value as
     * module × 1000 + value. For example, a module value of 7 with VERIFY_CERT_ERROR gives "7001".
     */
    enum CertError implements ErrorCode {
        VERIFY_CERT_ERROR(1),
        LOAD_TERM_CERT_ERROR(2),
        LOAD_CAD_CERT_ERROR(3),
        GEN_RAND_ERROR(4),
        SAVE_KDM_CERT_ERROR(5);

        final private int code;

        CertError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_SEND_CERT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(this.getModuleCode().getValue() * 1000 + this.getValue());
        }

    }

}
