package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES in software for key updates.
 */
public class DES {
    /**
     * 3DES-ECB of the hex data under the hex key (16 or 24 bytes): mode 1 decrypts, 0 encrypts.
     * Returns upper-case hex.
     */
    public static String DES_3_ECB(String dataHex, String keyHex, int mode) throws Exception {
        byte[] key = BCDHelper.StrToBCD(keyHex);
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        byte[] out = c.doFinal(BCDHelper.StrToBCD(dataHex));
        return BCDHelper.bcdToString(out, 0, out.length);
    }
}
