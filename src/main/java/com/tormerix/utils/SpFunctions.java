package com.tormerix.utils;

import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * PED functions of the PIN pad service, handed to the device's security manager. 0 is success.
 * Key slots by (type, index): 1 DUKPT TLK, 2 TMK/TLK, 3 PIN key, 4 MAC key, 5/6 data keys.
 * The legacy single-key interface keeps its keys at fixed indexes: TMK (2, n), TAK (4, 2) and
 * data slot 11, TPK (3, 1) and data slot 10, track key data slot 6, protect key data slot 9,
 * temporary key data slot 12.
 */
public class SpFunctions {
    private final PosSecurityManager ped = PosSecurityManager.getDefault();

    /** The software PED needs no pause between PED commands. */
    public int PedSetIntervaltime(int ms) {
        return 0;
    }

    public int PedErase() {
        return ped.PedErase();
    }

    /** len bytes of in through data key keyIndex: mode 0 decrypt, 1 encrypt, 2 CBC decrypt, 3 CBC encrypt. */
    public int PedDes(int keyIndex, int len, byte[] in, byte[] out, int mode) {
        return ped.PedCalcDes(keyIndex, Arrays.copyOf(in, len), out, mode);
    }

    /** MAC of len bytes of in with MAC key keyIndex, mode 0..3. */
    public int PedGetMac(int keyIndex, int len, byte[] in, byte[] out, int mode) {
        return ped.PedGetMac(keyIndex, Arrays.copyOf(in, len), out, mode);
    }

    /** Check value of slot (type, index) as hex (kcvBuf[0] bytes), null when the slot is empty. */
    public String PedGetKcv(int type, int index, int mode, byte[] kcvBuf) {
        PosByteArray out = new PosByteArray();
        if (ped.PedGetKcv(type, index, new com.pos.sdk.security.PedKcvInfo(mode, kcvBuf), out) != 0) {
            return null;
        }
        return BCDHelper.bcdToString(out.buffer, 0, out.len);
    }

    /**
     * Writes len bytes of key into (dstType, dstIndex), decrypted under (srcType, srcIndex) unless
     * that is (0, 0); flag 0x20 marks an SM4 key; mode 1 checks the check value in kcvBuf
     * ([length][bytes]).
     */
    public int PedWriteKey(int srcType, int srcIndex, int dstType, int dstIndex, int flag, int len,
                           byte[] key, int mode, byte[] kcvBuf) {
        return ped.PedWriteKey(srcType, srcIndex, dstType, dstIndex, flag, Arrays.copyOf(key, len), mode, kcvBuf);
    }

    /** Legacy: a work key under TMK tmkIndex into (dstType, dstIndex). */
    public int PedWriteKey(int dstType, int dstIndex, int tmkIndex, byte[] key, int mode, byte[] kcvBuf) {
        return ped.PedWriteKey(2, tmkIndex, dstType, dstIndex, 0, key, mode, kcvBuf);
    }

    public int PedWriteTMK(byte[] key, int index, int len) {
        return ped.PedWriteKey(0, 0, 2, index, 0, Arrays.copyOf(key, len), 0, null);
    }

    public int PedWriteTMKSM4(byte[] key, int index, int len) {
        return ped.PedWriteKey(0, 0, 2, index, 0x20, Arrays.copyOf(key, len), 0, null);
    }

    private int writeUnderTmk(int tmkIndex, byte[] key, int len, byte[] kcv, int type, int index, int dataIndex) {
        byte[] k = Arrays.copyOf(key, len);
        int mode = kcv == null ? 0 : 1;
        int ret = ped.PedWriteKey(2, tmkIndex, type, index, 0, k, mode, kcv);
        if (ret == 0 && dataIndex > 0) {
            ret = ped.PedWriteKey(2, tmkIndex, 5, dataIndex, 0, k, mode, kcv);
        }
        return ret;
    }

    /** Legacy MAC key under TMK tmkIndex: MAC slot (4, 2) and data slot 11. */
    public int PedWriteTAK(int tmkIndex, byte[] key, int len, byte[] kcv) {
        return writeUnderTmk(tmkIndex, key, len, kcv, 4, 2, 11);
    }

    /** Legacy PIN key under TMK tmkIndex: PIN slot (3, 1) and data slot 10. */
    public int PedWriteTPK(int tmkIndex, byte[] key, int len, byte[] kcv) {
        return writeUnderTmk(tmkIndex, key, len, kcv, 3, 1, 10);
    }

    /** Legacy track key under TMK tmkIndex: data slot 6. */
    public int PedWriteTRK(int tmkIndex, byte[] key, int len, byte[] kcv) {
        return writeUnderTmk(tmkIndex, key, len, kcv, 5, 6, 0);
    }

    /** A clear data key into data slot index. */
    public int PedWriteTDK(int index, byte[] key, int len) {
        return ped.PedWriteKey(0, 0, 5, index, 0, Arrays.copyOf(key, len), 0, null);
    }

    /** Legacy clear MAC key: MAC slot (4, 2) and data slot 11. */
    public int PedWriteTAKNotDecrpt(byte[] key, int len) {
        int ret = ped.PedWriteKey(0, 0, 4, 2, 0, Arrays.copyOf(key, len), 0, null);
        return ret != 0 ? ret : PedWriteTDK(11, key, len);
    }

    /** Legacy clear protect key: data slot 9. */
    public int PedWriteProtectKeyWithoutKcv(byte[] key, int len) {
        return PedWriteTDK(9, key, len);
    }

    /** Legacy clear temporary key: data slot 12. */
    public int PedWriteTmpKeyWithoutKcv(byte[] key, int len) {
        return PedWriteTDK(12, key, len);
    }

    public PosByteArray getRandom(int len) {
        PosByteArray out = new PosByteArray();
        ped.PedGetRandom(len, out);
        return out;
    }
}
