package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in software for key updates.
 */
public class SMS4 {
    /** SM4-ECB decryption of in (whole 16-byte blocks) under key. */
    public static byte[] decodeSMS4(byte[] in, byte[] key) {
        SM4Engine engine = new SM4Engine();
        engine.init(false, new KeyParameter(key));
        byte[] out = new byte[in.length];
        for (int i = 0; i + 16 <= in.length; i += 16) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }
}
