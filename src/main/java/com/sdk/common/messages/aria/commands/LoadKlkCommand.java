/*
 * Loads a key-loading key (KLK) onto the crypto device. It first checks a signed random value
 * against the public key of the RKL certificate. It then decrypts the key from the details through
 * the crypto device's RKL unit, saves 16 of its bytes as the KLK and replies with the KLK check
 * value. The stages run in a fixed order, and the first one that fails returns the KlkKcvMessage
 * with a LoadKlkError code, so decryption is reached only after the signature passes. Error codes
 * are 1000 times the module value plus the error number.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.SignatureVerifier;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.SignatureDetails;
import com.sdk.common.messages.terminal.KlkKcvMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.rkl.exception.CertLoadException;
import com.sdk.common.utils.ErrorFormBuilder;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

public class LoadKlkCommand extends AbstractCommand<SignatureDetails> {

    public LoadKlkCommand(LoadKlkCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // The reply is built first so that every early return carries the serial number and the
        // command id.
        KlkKcvMessage terminalMessage = new KlkKcvMessage();

        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        terminalMessage.setCommandId(details.getCommandId());

        byte[] rand = null;
        byte[] signature = null;

        // Obtengo rand
        if (details.getExtra() == null || details.getExtra().isEmpty())  {
            terminalMessage.setErrorCode(LoadKlkError.RAND_EMPTY_ERROR.code());
            return terminalMessage;
        } else {
            try {
                // A decoding failure is only logged here; the null check below turns it into
                // RAND_EMPTY_ERROR.
                rand = Base64.decode(details.getExtra().getBytes());
            } catch (Exception e) {
                Log.e(className,"Base64 decode error", e);
            }

            if (rand == null) {
                terminalMessage.setErrorCode(LoadKlkError.RAND_EMPTY_ERROR.code());
                return terminalMessage;
            }
        }

        // Obtengo firma
        if (details.getSignature() == null || details.getSignature().isEmpty())  {
            terminalMessage.setErrorCode(LoadKlkError.VERIFY_SIGNATURE_ERROR.code());
            return terminalMessage;
        } else {
            try {
                signature = Base64.decode(details.getSignature());
            } catch (Exception e) {
                Log.e(className,"Base64 decode error", e);
            }
        }

        try {
            // The RKL certificate is loaded on every call, and a CertLoadException maps to
            // LOAD_KDM_CRT_ERROR.
            boolean verify = SignatureVerifier.verify(RklCertChecker.getRklCert(context).getPublicKey(), signature, rand);
            // A null signature and a failed verification both report VERIFY_SIGNATURE_ERROR.
            if (signature == null || !verify) {
                terminalMessage.setErrorCode(LoadKlkError.VERIFY_SIGNATURE_ERROR.code());
                return terminalMessage;
            }
        } catch (CertLoadException e) {
            Log.e(className,"KDM Cert loading error", e);
            terminalMessage.setErrorCode(LoadKlkError.LOAD_KDM_CRT_ERROR.code());
            return terminalMessage;
        }

        // Desencriptamos llave
        if (details.getKey() == null || details.getKey().isEmpty()) {
            terminalMessage.setErrorCode(LoadKlkError.DECODE_KLK_ERROR.code());
            return terminalMessage;
        }

        byte[] klkBytes = null;
        try {
            byte[] klkEncBytes = Base64.decode(details.getKey());

            klkBytes = AbstractTerminal.getInstance()
                    .getCryptoDevice().getRKL().decrypt(context, klkEncBytes);
        } catch (LoadPrivateKeyException | DecryptException | DecoderException e) {
            Log.e(className,"KLK decription error", e);
            terminalMessage.setErrorCode(LoadKlkError.DECODE_KLK_ERROR.code());
            return terminalMessage;
        }
        if (klkBytes == null) {
            terminalMessage.setErrorCode(LoadKlkError.DECODE_KLK_ERROR.code());
            return terminalMessage;
        }

        // The copy below reads 16 bytes starting at offset 4, so at least 4 + 16 = 20 bytes are
        // needed. With exactly 20 bytes it takes indexes 4 through 19; with fewer, arraycopy would
        // throw.
        if (klkBytes.length < 20) {
            terminalMessage.setErrorCode(LoadKlkError.KLK_SIZE_ERROR.code());
            return terminalMessage;
        }

        // Guardamos la KLK en el dispositivo criptográfico
        byte[] keyBytes = new byte[16];
        // Only bytes 4 to 19 are stored, so the first four bytes and anything after index 19 are
        // dropped.
        System.arraycopy(klkBytes, 4, keyBytes, 0, 16);
        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveKLK(keyBytes);
        } catch (SaveKLKException e) {
            Log.e(className,"Save KLK in RKL error", e);
            terminalMessage.setErrorCode(LoadKlkError.KLK_LOAD_ERROR);
            return terminalMessage;
        }

        try {
            // The check value is read back from the crypto device after the save. On success the
            // error code is the literal "0".
            String klkKcv = AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr();
            terminalMessage.setKlkKcv(klkKcv);
            terminalMessage.setErrorCode("0");
        } catch (CryptoDeviceException e) {
            // On failure the reply takes the exception's own error code, and an error form is
            // shown for 5 * 1000 = 5000 ms.
            terminalMessage.setErrorCode(e.getErrorCode());
            new ErrorFormBuilder(e, 5 * 1000).show();
        }

        return terminalMessage;
    }

    @Override
    public AbstractCommand copy() {
        return new LoadKlkCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    /**
     * Numbers 1 to 6 are combined with the module value in code(). For example, a module value of
     * 12 would turn RAND_EMPTY_ERROR into "12001" and KLK_LOAD_ERROR into "12006".
     */
    enum LoadKlkError implements ErrorCode {
        RAND_EMPTY_ERROR(1),
        LOAD_KDM_CRT_ERROR(2),
        VERIFY_SIGNATURE_ERROR(3),
        DECODE_KLK_ERROR(4),
        KLK_SIZE_ERROR(5),
        KLK_LOAD_ERROR(6);

        private final int code;

        LoadKlkError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_LOAD_KLK;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(1000 * getModuleCode().getValue() + getValue());
        }
    }
}
