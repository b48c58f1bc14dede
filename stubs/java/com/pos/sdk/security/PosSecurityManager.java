// Stand-in for the device SDK's security manager (the PED). No secure processor is present: keys
// live in software slots by (type, index) in this process, ciphers and MACs run through
// javax.crypto and BouncyCastle, DUKPT groups keep their IPEK and KSN here. PIN entry is played
// by a cardholder whose PIN comes from the setting ro.pos.ped.pin (default 1234), one key every
// ro.pos.ped.keydelay ms (default 10); an offline PIN is checked against the card PIN of the
// setting ro.pos.card.pin (default 1234). Events reach the registered listeners on the entry's
// own thread, as a device would report them.
package com.pos.sdk.security;

import android.os.SystemProperties;

import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosSecurityManager {

    /** PED events. */
    public interface EventListener {
        void onKeyboardInput(PosSecurityManager manager, int keyCode);

        void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout);

        void onInfo(PosSecurityManager manager, int info, int extra);

        void onError(PosSecurityManager manager, int source, int errorCode);

        void onPedKeyManageRet(PosSecurityManager manager, int result);

        void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] pinBlock);

        void onPedVerifyPin(PosSecurityManager manager, int result, byte[] data);

        void onHwSelfCheckRet(PosSecurityManager manager, int result, int extra);

        void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extraData);
    }

    public static final int ERR_NO_KEY = 65237;
    public static final int ERR_KCV = 65233;
    public static final int ERR_PARAM = 65234;
    public static final int ERR_TLK_EXISTS = 65223;
    private static final int SOURCE_ONLINE_PIN = 131;
    private static final int SOURCE_OFFLINE_PLAIN = 134;
    private static final int SOURCE_OFFLINE_CIPHER = 135;
    private static final int PIN_CANCEL = 65533;
    private static final int PIN_TIMEOUT = 65535;
    private static final int PIN_BYPASS = 65231;

    private static PosSecurityManager instance;

    private static final class Slot {
        final byte[] key;
        final boolean sm4;

        Slot(byte[] key, boolean sm4) {
            this.key = key;
            this.sm4 = sm4;
        }
    }

    private final Map<Integer, Slot> slots = new HashMap<>();
    private final Map<Integer, Dukpt> dukpt = new HashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean cancelled;
    private int cardPinTries = 3;
    /** Last key layout handed over by PedSetKeyLayout(Ex), and the last write-key results. */
    public byte[] keyLayout;
    public int writeKeyResult = -1;

    public static synchronized PosSecurityManager getDefault() {
        if (instance == null) {
            instance = new PosSecurityManager();
        }
        return instance;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static int slotId(int type, int index) {
        return type * 1000 + index;
    }

    private synchronized Slot slot(int type, int index) {
        return slots.get(slotId(type, index));
    }

    // ---- key slots ----

    /**
     * Writes a key into (dstType, dstIndex): clear when the source is (0, 0), else decrypted
     * (ECB) under the source slot. alg 0x20 marks an SM4 key. With checkMode 1 the first
     * checkBuf[0] bytes of the clear key's check value must equal checkBuf[1..]. A TLK (type 1)
     * is written once: a second write is refused until PedErase.
     */
    public synchronized int PedWriteKey(int srcType, int srcIndex, int dstType, int dstIndex, int alg,
                                        byte[] key, int checkMode, byte[] checkBuf) {
        boolean sm4 = (alg & 0x20) != 0;
        if (key == null || (sm4 ? key.length != 16 : key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERR_PARAM;
        }
        byte[] clear = key.clone();
        if (srcType != 0 || srcIndex != 0) {
            Slot parent = slot(srcType, srcIndex);
            if (parent == null) {
                return ERR_NO_KEY;
            }
            if (key.length % PedCrypto.blockSize(parent.sm4) != 0) {
                return ERR_PARAM;
            }
            clear = PedCrypto.ecb(parent.key, parent.sm4, false, key);
        }
        if (checkMode == 1 && checkBuf != null && checkBuf.length > 0 && checkBuf[0] > 0) {
            byte[] kcv = PedCrypto.kcv(clear, sm4);
            int n = checkBuf[0];
            if (n > kcv.length || checkBuf.length < n + 1
                    || !Arrays.equals(Arrays.copyOf(kcv, n), Arrays.copyOfRange(checkBuf, 1, n + 1))) {
                return ERR_KCV;
            }
        }
        if (dstType == 1 && slot(1, dstIndex) != null) {
            return ERR_TLK_EXISTS;
        }
        slots.put(slotId(dstType, dstIndex), new Slot(clear, sm4));
        return 0;
    }

    /** Check value of a slot's key: the first checkBuf[0] bytes (8 when unset) of zeros encrypted. */
    public int PedGetKcv(int type, int index, PedKcvInfo info, PosByteArray out) {
        Slot s = slot(type, index);
        if (s == null) {
            return ERR_NO_KEY;
        }
        byte[] kcv = PedCrypto.kcv(s.key, s.sm4);
        int n = (info != null && info.checkBuf != null && info.checkBuf.length > 0 && info.checkBuf[0] > 0)
                ? Math.min(info.checkBuf[0], kcv.length) : 8;
        out.buffer = Arrays.copyOf(kcv, n);
        out.len = n;
        return 0;
    }

    /**
     * Cipher with a data key: slot (5, index), else (6, index). mode 0 ECB decrypt, 1 ECB
     * encrypt, 2 CBC decrypt, 3 CBC encrypt (zero IV). Data must be whole blocks.
     */
    public int PedCalcDes(int index, byte[] in, byte[] out, int mode) {
        Slot s = slot(5, index);
        if (s == null) {
            s = slot(6, index);
        }
        if (s == null) {
            return ERR_NO_KEY;
        }
        if (in.length == 0 || in.length % PedCrypto.blockSize(s.sm4) != 0 || mode < 0 || mode > 3) {
            return ERR_PARAM;
        }
        byte[] r = mode < 2 ? PedCrypto.ecb(s.key, s.sm4, mode == 1, in) : PedCrypto.cbc(s.key, s.sm4, mode == 3, null, in);
        System.arraycopy(r, 0, out, 0, Math.min(r.length, out.length));
        return 0;
    }

    /** MAC with the MAC key in slot (4, index); modes as described in PedCrypto.mac. */
    public int PedGetMac(int index, byte[] in, byte[] out, int mode) {
        Slot s = slot(4, index);
        if (s == null) {
            return ERR_NO_KEY;
        }
        byte[] mac = PedCrypto.mac(s.key, s.sm4, mode, in);
        if (mac == null) {
            return ERR_PARAM;
        }
        System.arraycopy(mac, 0, out, 0, Math.min(mac.length, out.length));
        return 0;
    }

    /** One-off cipher with a given key; mode 3 is 3DES (DES for an 8-byte key) ECB encryption. */
    public int PedCalcDesEx(int mode, byte[] key, byte[] data, byte[] iv, PosByteArray out) {
        if (mode != 3 || key == null || data == null || data.length % 8 != 0
                || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERR_PARAM;
        }
        out.buffer = PedCrypto.ecb(key, false, true, data);
        out.len = out.buffer.length;
        return 0;
    }

    public synchronized int PedErase() {
        slots.clear();
        dukpt.clear();
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        out.buffer = new byte[len];
        random.nextBytes(out.buffer);
        out.len = len;
        return 0;
    }

    public int PedSetWriteKeyResult(int type, int result) {
        writeKeyResult = result;
        return 0;
    }

    public int SysSetWriteKeyResult(int result) {
        writeKeyResult = result;
        return 0;
    }

    public int PedSetKeyLayout(byte[] layout, int mode) {
        keyLayout = layout == null ? null : layout.clone();
        return 0;
    }

    public int PedSetKeyLayoutEx(byte[] layout, int mode, boolean cancelMode) {
        return PedSetKeyLayout(layout, mode);
    }

    // ---- DUKPT ----

    /**
     * Writes the initial key of a DUKPT group with its KSN: clear (mode 0) or under the DUKPT TLK
     * in slot (1, 1) (mode 1), checked against kcv when its checkMode is 1.
     */
    public synchronized int PedWriteTIK(int group, int mode, int len, byte[] key, byte[] ksn, PedKcvInfo kcv) {
        if (key == null || ksn == null || ksn.length < 10 || (len != 8 && len != 16)) {
            return ERR_PARAM;
        }
        byte[] ipek = Arrays.copyOf(key, len);
        if (mode == 1) {
            Slot tlk = slot(1, 1);
            if (tlk == null) {
                return ERR_NO_KEY;
            }
            ipek = PedCrypto.ecb(tlk.key, tlk.sm4, false, ipek);
        }
        if (len == 8) {
            byte[] k = new byte[16];
            System.arraycopy(ipek, 0, k, 0, 8);
            System.arraycopy(ipek, 0, k, 8, 8);
            ipek = k;
        }
        if (kcv != null && kcv.checkMode == 1 && kcv.checkBuf != null && kcv.checkBuf[0] > 0) {
            int n = kcv.checkBuf[0];
            if (!Arrays.equals(Arrays.copyOf(PedCrypto.kcv(ipek, false), n), Arrays.copyOfRange(kcv.checkBuf, 1, n + 1))) {
                return ERR_KCV;
            }
        }
        dukpt.put(group, new Dukpt(ipek, ksn));
        return 0;
    }

    public synchronized int PedGetDukptKsn(int group, PosByteArray out) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        out.buffer = d.ksn.clone();
        out.len = out.buffer.length;
        return 0;
    }

    public synchronized int PedDukptIncreaseKsn(int group) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        d.increase();
        return 0;
    }

    /** ANSI X9.19 MAC under the MAC variant of the current transaction key; tag gets the KSN. */
    public synchronized int PedGetMacDukpt(int group, int mode, byte[] in, PosByteArray tag, PosByteArray out) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        out.buffer = PedCrypto.mac(d.macKey(), false, 1, in);
        out.len = out.buffer.length;
        tag.buffer = d.ksn.clone();
        tag.len = tag.buffer.length;
        return 0;
    }

    /**
     * Cipher under the data key of the current transaction key, from offset of in; type as in
     * PedCalcDes (0/1 ECB decrypt/encrypt, 2/3 CBC decrypt/encrypt with iv); tag gets the KSN.
     */
    public synchronized int PedDukptDes(int group, int type, byte[] iv, int offset, byte[] in, PosByteArray tag, PosByteArray out) {
        Dukpt d = dukpt.get(group);
        if (d == null) {
            return ERR_NO_KEY;
        }
        byte[] data = Arrays.copyOfRange(in, offset, in.length);
        if (data.length == 0 || data.length % 8 != 0 || type < 0 || type > 3) {
            return ERR_PARAM;
        }
        byte[] key = d.dataKey();
        out.buffer = type < 2 ? PedCrypto.ecb(key, false, type == 1, data) : PedCrypto.cbc(key, false, type == 3, iv, data);
        out.len = out.buffer.length;
        tag.buffer = d.ksn.clone();
        tag.len = tag.buffer.length;
        return 0;
    }

    // ---- PIN entry ----

    /**
     * Starts an online PIN entry. panBlock holds 16 ASCII digits (12 PAN digits left-padded with
     * zeros). keySystem 1: the ISO 9564 format 0 block under the PIN key in slot (3, keyIndex),
     * reported as [block length][block]; keySystem 2: under the PIN variant of DUKPT group
     * keyIndex, reported as the 8-byte block followed by the 10-byte KSN.
     */
    public int PedGetPinBlock(final int keySystem, final int keyIndex, int format, final int timeoutMs,
                              byte[] panBlock, String lengths) {
        if (panBlock == null || panBlock.length < 16) {
            return ERR_PARAM;
        }
        final byte[] pan = Dukpt.hexBytes(new String(panBlock, 0, 16));
        if (keySystem == 1 && slot(3, keyIndex) == null || keySystem == 2 && dukpt.get(keyIndex) == null) {
            return ERR_NO_KEY;
        }
        startEntry(SOURCE_ONLINE_PIN, timeoutMs, new Entry() {
            public void done(String pin) {
                byte[] block = PedCrypto.xor(pinField(pin), pan);
                byte[] result;
                if (keySystem == 2) {
                    Dukpt d;
                    synchronized (PosSecurityManager.this) {
                        d = dukpt.get(keyIndex);
                    }
                    byte[] enc = PedCrypto.ecb(d.pinKey(), false, true, block);
                    result = new byte[18];
                    System.arraycopy(enc, 0, result, 0, 8);
                    System.arraycopy(d.ksn, 0, result, 8, 10);
                } else {
                    Slot s = slot(3, keyIndex);
                    byte[] enc = PedCrypto.ecb(s.key, s.sm4, true, PedCrypto.padZero(block, PedCrypto.blockSize(s.sm4)));
                    result = new byte[enc.length + 1];
                    result[0] = (byte) enc.length;
                    System.arraycopy(enc, 0, result, 1, enc.length);
                }
                for (EventListener l : listeners()) {
                    l.onPedPinBlockRet(PosSecurityManager.this, 0, result);
                }
            }
        });
        return 0;
    }

    public int PedVerifyPlainPin(int slot, int mode, int timeoutMs, String lengths) {
        return verifyOffline(SOURCE_OFFLINE_PLAIN, timeoutMs);
    }

    public int PedVerifyCipherPin(int slot, int mode, int timeoutMs, String lengths, byte[] pinKey) {
        return verifyOffline(SOURCE_OFFLINE_CIPHER, timeoutMs);
    }

    /** The card checks the PIN: 90 00, 63 Cx (x tries left) or 69 83 (blocked). */
    private int verifyOffline(int source, int timeoutMs) {
        startEntry(source, timeoutMs, new Entry() {
            public void done(String pin) {
                byte[] sw;
                synchronized (PosSecurityManager.this) {
                    if (cardPinTries == 0) {
                        sw = new byte[]{0, 0x69, (byte) 0x83};
                    } else if (pin.equals(SystemProperties.get("ro.pos.card.pin", "1234"))) {
                        cardPinTries = 3;
                        sw = new byte[]{0, (byte) 0x90, 0};
                    } else {
                        cardPinTries--;
                        sw = new byte[]{0, 0x63, (byte) (0xC0 | cardPinTries)};
                    }
                }
                for (EventListener l : listeners()) {
                    l.onPedVerifyPin(PosSecurityManager.this, 0, sw);
                }
            }
        });
        return 0;
    }

    public int PedCancelPinBlock() {
        cancelled = true;
        return 0;
    }

    private interface Entry {
        void done(String pin);
    }

    /** ISO 9564 format 0 PIN field: 0, length, digits, F padding. */
    private static byte[] pinField(String pin) {
        StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return Dukpt.hexBytes(sb.toString());
    }

    private void startEntry(final int source, final int timeoutMs, final Entry entry) {
        cancelled = false;
        new Thread(new Runnable() {
            public void run() {
                byte[] keys = new byte[12];
                List<Byte> digits = new ArrayList<>();
                for (byte d = '0'; d <= '9'; d++) {
                    digits.add(d);
                }
                java.util.Collections.shuffle(digits, random);
                for (int i = 0, k = 0; i < 12; i++) {
                    keys[i] = i == 9 ? 0x1B : i == 11 ? 0x0D : digits.get(k++);
                }
                for (EventListener l : listeners()) {
                    l.onKeyboardShow(PosSecurityManager.this, keys, timeoutMs);
                }
                String pin = SystemProperties.get("ro.pos.ped.pin", "1234");
                long delay = Long.parseLong(SystemProperties.get("ro.pos.ped.keydelay", "10"));
                long start = System.currentTimeMillis();
                for (int i = 0; i <= pin.length(); i++) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    int error = cancelled ? PIN_CANCEL
                            : timeoutMs > 0 && System.currentTimeMillis() - start > timeoutMs ? PIN_TIMEOUT
                            : i == pin.length() && pin.isEmpty() ? PIN_BYPASS : 0;
                    if (error != 0) {
                        for (EventListener l : listeners()) {
                            l.onError(PosSecurityManager.this, source, error);
                        }
                        return;
                    }
                    if (i < pin.length()) {
                        for (EventListener l : listeners()) {
                            l.onKeyboardInput(PosSecurityManager.this, i + 1);
                        }
                    }
                }
                entry.done(pin);
            }
        }, "ped-pin-entry").start();
    }

    // ---- SM2 / SM3 (no GM chip: done in software) ----

    /** Raw commands to the GM chip: there is none. */
    public int GmTransmitData(byte[] data, PosByteArray out) {
        return ERR_PARAM;
    }

    private static ECDomainParameters sm2() {
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        return new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
    }

    /** Public key as 64 bytes X||Y or 65 bytes 04||X||Y. */
    private static ECPublicKeyParameters sm2Public(byte[] key) {
        ECDomainParameters d = sm2();
        byte[] enc = key;
        if (key.length == 64) {
            enc = new byte[65];
            enc[0] = 4;
            System.arraycopy(key, 0, enc, 1, 64);
        }
        ECPoint q = d.getCurve().decodePoint(enc);
        return new ECPublicKeyParameters(q, d);
    }

    private static ECPrivateKeyParameters sm2Private(byte[] key) {
        return new ECPrivateKeyParameters(new BigInteger(1, key), sm2());
    }

    private static int result(byte[] r, PosByteArray out) {
        out.buffer = r;
        out.len = r.length;
        return 0;
    }

    public int GmSM2Encrypt(byte[] publicKey, byte[] data, PosByteArray out) {
        try {
            SM2Engine e = new SM2Engine();
            e.init(true, new ParametersWithRandom(sm2Public(publicKey), random));
            return result(e.processBlock(data, 0, data.length), out);
        } catch (Exception ex) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Decrypt(byte[] privateKey, byte[] data, PosByteArray out) {
        try {
            SM2Engine e = new SM2Engine();
            e.init(false, sm2Private(privateKey));
            return result(e.processBlock(data, 0, data.length), out);
        } catch (Exception ex) {
            return ERR_PARAM;
        }
    }

    /** SM2 signature (DER) with the default user ID. */
    public int GmSM2Sign(byte[] privateKey, byte[] data, PosByteArray out) {
        try {
            SM2Signer s = new SM2Signer();
            CipherParameters p = new ParametersWithRandom(sm2Private(privateKey), random);
            s.init(true, p);
            s.update(data, 0, data.length);
            return result(s.generateSignature(), out);
        } catch (Exception ex) {
            return ERR_PARAM;
        }
    }

    public int GmSM2Verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            SM2Signer s = new SM2Signer();
            s.init(false, sm2Public(publicKey));
            s.update(data, 0, data.length);
            return s.verifySignature(signature) ? 0 : ERR_KCV;
        } catch (Exception ex) {
            return ERR_PARAM;
        }
    }

    /** SM3(Z || data), Z the SM2 user hash of id and the public key. */
    public int GmSM2Digest(byte[] publicKey, byte[] id, byte[] data, PosByteArray out) {
        try {
            ECPublicKeyParameters pub = sm2Public(publicKey);
            ECDomainParameters d = pub.getParameters();
            SM3Digest z = new SM3Digest();
            int bits = id.length * 8;
            z.update((byte) (bits >> 8));
            z.update((byte) bits);
            z.update(id, 0, id.length);
            for (BigInteger v : new BigInteger[]{d.getCurve().getA().toBigInteger(), d.getCurve().getB().toBigInteger(),
                    d.getG().getAffineXCoord().toBigInteger(), d.getG().getAffineYCoord().toBigInteger(),
                    pub.getQ().getAffineXCoord().toBigInteger(), pub.getQ().getAffineYCoord().toBigInteger()}) {
                byte[] b = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v);
                z.update(b, 0, 32);
            }
            byte[] zv = new byte[32];
            z.doFinal(zv, 0);
            SM3Digest m = new SM3Digest();
            m.update(zv, 0, 32);
            m.update(data, 0, data.length);
            byte[] r = new byte[32];
            m.doFinal(r, 0);
            return result(r, out);
        } catch (Exception ex) {
            return ERR_PARAM;
        }
    }

    public int GmSM3Digest(byte[] data, PosByteArray out) {
        SM3Digest m = new SM3Digest();
        m.update(data, 0, data.length);
        byte[] r = new byte[32];
        m.doFinal(r, 0);
        return result(r, out);
    }
}
