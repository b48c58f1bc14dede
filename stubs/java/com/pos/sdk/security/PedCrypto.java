// Part of the stand-in for the device SDK's PED: the block ciphers and MACs of the software key
// slots. DES/3DES through javax.crypto, SM4 through BouncyCastle's SM4Engine.
package com.pos.sdk.security;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class PedCrypto {

    private PedCrypto() {
    }

    static int blockSize(boolean sm4) {
        return sm4 ? 16 : 8;
    }

    /** ECB over whole blocks; data length must be a multiple of the block size. */
    static byte[] ecb(byte[] key, boolean sm4, boolean encrypt, byte[] data) {
        if (sm4) {
            SM4Engine engine = new SM4Engine();
            engine.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i += 16) {
                engine.processBlock(data, i, out, i);
            }
            return out;
        }
        try {
            Cipher c;
            if (key.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CBC with a zero IV unless iv is given. */
    static byte[] cbc(byte[] key, boolean sm4, boolean encrypt, byte[] iv, byte[] data) {
        int bs = blockSize(sm4);
        byte[] chain = iv == null ? new byte[bs] : Arrays.copyOf(iv, bs);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += bs) {
            byte[] block = Arrays.copyOfRange(data, i, i + bs);
            if (encrypt) {
                byte[] c = ecb(key, sm4, true, xor(block, chain));
                System.arraycopy(c, 0, out, i, bs);
                chain = c;
            } else {
                byte[] p = xor(ecb(key, sm4, false, block), chain);
                System.arraycopy(p, 0, out, i, bs);
                chain = block;
            }
        }
        return out;
    }

    /** Key check value: the key encrypting one block of zeros. */
    static byte[] kcv(byte[] key, boolean sm4) {
        return ecb(key, sm4, true, new byte[blockSize(sm4)]);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] padZero(byte[] data, int bs) {
        int n = (data.length + bs - 1) / bs;
        return Arrays.copyOf(data, Math.max(n, 1) * bs);
    }

    /**
     * MAC modes: 0 CBC-MAC (ISO 9797-1 algorithm 1) with the whole key; 1 ANSI X9.19 retail MAC
     * (single DES with the left half, last block through the full key; SM4 as mode 0); 2 XOR of
     * the blocks encrypted once; 3 the ECB MAC of the bank card scheme: XOR of the blocks, its
     * upper-case hex text, first half encrypted, XORed with the second half, encrypted again, the
     * first 8 hex characters of the result as ASCII. Data is zero-padded to whole blocks.
     */
    static byte[] mac(byte[] key, boolean sm4, int mode, byte[] data) {
        int bs = blockSize(sm4);
        byte[] d = padZero(data, bs);
        switch (mode) {
            case 0: {
                byte[] c = cbc(key, sm4, true, null, d);
                return Arrays.copyOfRange(c, c.length - bs, c.length);
            }
            case 1: {
                if (sm4 || key.length == 8) {
                    return mac(key, sm4, 0, data);
                }
                byte[] left = Arrays.copyOf(key, 8);
                byte[] c = cbc(left, false, true, null, d);
                byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
                byte[] right = Arrays.copyOfRange(key, 8, 16);
                return ecb(left, false, true, ecb(right, false, false, last));
            }
            case 2: {
                byte[] x = new byte[bs];
                for (int i = 0; i < d.length; i += bs) {
                    x = xor(x, Arrays.copyOfRange(d, i, i + bs));
                }
                return ecb(key, sm4, true, x);
            }
            case 3: {
                byte[] x = new byte[bs];
                for (int i = 0; i < d.length; i += bs) {
                    x = xor(x, Arrays.copyOfRange(d, i, i + bs));
                }
                byte[] hex = hex(x).getBytes();
                byte[] e1 = ecb(key, sm4, true, Arrays.copyOfRange(hex, 0, bs));
                byte[] e2 = ecb(key, sm4, true, xor(e1, Arrays.copyOfRange(hex, bs, 2 * bs)));
                return Arrays.copyOf(hex(e2).getBytes(), 8);
            }
            default:
                return null;
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
