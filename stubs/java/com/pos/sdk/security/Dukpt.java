// Part of the stand-in for the device SDK's PED: a DUKPT key group (ANSI X9.24-1, TDES): the
// initial key (IPEK) and key serial number, the transaction key of the current KSN and its PIN,
// MAC and data variants.
package com.pos.sdk.security;

import java.util.Arrays;

final class Dukpt {
    private static final byte[] C0 = hexBytes("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hexBytes("00000000000000FF00000000000000FF");
    private static final byte[] MAC_VARIANT = hexBytes("000000000000FF00000000000000FF00");
    private static final byte[] DATA_VARIANT = hexBytes("0000000000FF00000000000000FF0000");

    final byte[] ipek;
    final byte[] ksn;

    Dukpt(byte[] ipek, byte[] ksn) {
        this.ipek = Arrays.copyOf(ipek, 16);
        this.ksn = Arrays.copyOf(ksn, 10);
    }

    private int counter() {
        return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
    }

    /** Next KSN: the 21-bit counter goes up, skipping values with more than ten 1 bits. */
    void increase() {
        int c = counter() + 1;
        while (Integer.bitCount(c) > 10) {
            c += Integer.lowestOneBit(c);
        }
        ksn[7] = (byte) ((ksn[7] & 0xE0) | ((c >> 16) & 0x1F));
        ksn[8] = (byte) (c >> 8);
        ksn[9] = (byte) c;
    }

    /** The transaction key of the current KSN. */
    byte[] currentKey() {
        byte[] key = ipek.clone();
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        int c = counter();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((c & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] right = half(key, reg);
        byte[] left = half(PedCrypto.xor(key, C0), reg);
        byte[] out = new byte[16];
        System.arraycopy(left, 0, out, 0, 8);
        System.arraycopy(right, 0, out, 8, 8);
        return out;
    }

    private static byte[] half(byte[] key, byte[] reg) {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        return PedCrypto.xor(PedCrypto.ecb(kl, false, true, PedCrypto.xor(reg, kr)), kr);
    }

    byte[] pinKey() {
        return PedCrypto.xor(currentKey(), PIN_VARIANT);
    }

    byte[] macKey() {
        return PedCrypto.xor(currentKey(), MAC_VARIANT);
    }

    /** Data key: the data variant encrypted under itself, half by half. */
    byte[] dataKey() {
        byte[] v = PedCrypto.xor(currentKey(), DATA_VARIANT);
        return PedCrypto.ecb(v, false, true, v);
    }

    static byte[] hexBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
