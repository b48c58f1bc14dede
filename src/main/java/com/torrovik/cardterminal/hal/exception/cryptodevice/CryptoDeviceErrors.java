/*
 * Crypto device error codes, each pairing its own module with a small value, so the module varies
 * per entry.
 */
package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/**
 * Crypto device failures (MODULE_CRYPTO); KSN_ERROR belongs to the DUKPT loader.
 */
public enum CryptoDeviceErrors implements ErrorCode {
    SAVE_KEY_ERROR(ModuleCode.MODULE_CRYPTO, 1),
    ENCRYPT_ERROR(ModuleCode.MODULE_CRYPTO, 2),
    DECRYPT_ERROR(ModuleCode.MODULE_CRYPTO, 3),
    MAC_ERROR(ModuleCode.MODULE_CRYPTO, 4),
    PIN_ENTRY_ERROR(ModuleCode.MODULE_CRYPTO, 5),
    /**
     * Reuses value 1 under another module, so getValue alone cannot tell it from SAVE_KEY_ERROR;
     * compare the constants instead.
     */
    KSN_ERROR(ModuleCode.MODULE_DUKPT_LOADER, 1);

    private final ModuleCode module;
    private final int code;

    CryptoDeviceErrors(ModuleCode module, int code) {
        this.module = module;
        this.code = code;
    }

    @Override
    public ModuleCode getModuleCode() {
        return module;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the entry value, using each entry's own module, so
        // KSN_ERROR's string starts from MODULE_DUKPT_LOADER's value.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
