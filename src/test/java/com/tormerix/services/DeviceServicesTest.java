/*
 * Exercises the services a ServiceManager hands out after init: beeper, LEDs, device info, and the
 * PIN pad binder with its key store, PIN entry, DUKPT, RSA and SM2/SM3 operations. Each test
 * starts from a cleared singleton, because setUp nulls its static field by reflection. It then
 * calls init with the Robolectric application and checks the binders' results against values
 * recomputed here with javax.crypto or BouncyCastle. Device behaviour is steered through
 * SystemProperties (PCI flag, serial number, the PIN the pad enters), some of which tests restore
 * in finally blocks. PIN results arrive on a PinListener whose latch the test awaits.
 */
package com.tormerix.services;

import com.torrovik.cardterminal.hal.utils.ByteUtils;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemProperties;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.exception.AidlServiceException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device services through ServiceManager and its binders on the device SDK
 * stand-in. Expected values are computed here with javax.crypto / BouncyCastle or are published
 * test vectors.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * Double-length triple-DES keys as 32 hex characters. TMK is loaded in the clear as the main
     * key. TPK, TAK and TDK are loaded encrypted under it as the pin, MAC and TD work keys by
     * pinpadWithWorkKeys.
     */
    private static final String TMK = "11223344556677888877665544332211";
    private static final String TPK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String TAK = "1F2E3D4C5B6A79880897A6B5C4D3E2F1";
    private static final String TDK = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Nulling the static field makes the next getInstence call build a new manager, so one
        // already initialised by an earlier test cannot make the before-init check pass or fail by
        // accident.
        app = RuntimeEnvironment.getApplication();
        Field f = ServiceManager.class.getDeclaredField("instence");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Tests that need a system property in place when the services are built set it before calling
     * this.
     */
    private ServiceManager init() {
        ServiceManager sm = ServiceManager.getInstence();
        sm.init(app);
        return sm;
    }

    // ---- helpers computing the expected values ----

    private static byte[] hex(String s) {
        return ByteUtils.hexStringToByteArray(s);
    }

    private static String hex(byte[] b) {
        return ByteUtils.bytesToHexString(b);
    }

    /**
     * The 16-byte key K1|K2 is widened to the 24-byte K1|K2|K1 form DESede takes by copying its
     * first 8 bytes again at offset 16. With NoPadding, data must be a whole number of 8-byte
     * blocks or doFinal throws.
     */
    private static byte[] tdes(String keyHex, byte[] data, boolean encrypt) throws Exception {
        byte[] k = hex(keyHex);
        byte[] k24 = new byte[24];
        System.arraycopy(k, 0, k24, 0, 16);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return c.doFinal(data);
    }

    /**
     * The check value is the key's encryption of one block of 8 zero bytes, as 16 hex characters;
     * the loads below pass only its first 8 or 6.
     */
    private static String kcv(String keyHex) throws Exception {
        return hex(tdes(keyHex, new byte[8], true));
    }

    /**
     * The 16 key bytes are two ECB blocks encrypted under TMK and returned as hex, the form in
     * which the binder takes work keys.
     */
    private static String encUnderTmk(String keyHex) throws Exception {
        return hex(tdes(TMK, hex(keyHex), true));
    }

    /**
     * All keys go to area 1, index 1, with the main key loaded first because the work keys are
     * decrypted under it. The pin and TD keys carry a truncated check value that the binder
     * compares (a wrong one makes the load return false), while the MAC key passes null.
     */
    private PinpadBinder pinpadWithWorkKeys(ServiceManager sm) throws Exception {
        PinpadBinder pinpad = sm.getPinpad();
        assertTrue(pinpad.loadMainKeyByArea(1, 1, TMK));
        assertTrue(pinpad.loadPinKeyByArea(1, 1, encUnderTmk(TPK), kcv(TPK).substring(0, 8)));
        assertTrue(pinpad.loadMacKeyByArea(1, 1, encUnderTmk(TAK), null));
        assertTrue(pinpad.loadTDKeyByArea(1, 1, encUnderTmk(TDK), kcv(TDK).substring(0, 6)));
        return pinpad;
    }

    /** Records what the PIN pad tells its listener. */
    private static class PinListener implements OnPinInputListener {
        /**
         * Counted down once, by whichever of confirm, cancel or error ends the entry; onInput and
         * onPinpadShow do not end it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger inputs = new AtomicInteger();
        /**
         * Written on the thread that calls the listener and read by the test thread after await,
         * hence volatile fields and an atomic counter.
         */
        volatile byte[] shown;
        volatile byte[] confirmed;
        volatile int error;

        public void onInput(int keyCode, int len) {
            inputs.incrementAndGet();
        }

        public void onConfirm(byte[] pinBlock, boolean isNonePin) {
            confirmed = pinBlock;
            done.countDown();
        }

        public void onCancel() {
            // A cancel is recorded as -1, so assertEquals(0, error) catches a cancel as well as a
            // reported error.
            error = -1;
            done.countDown();
        }

        public void onError(int errorCode) {
            error = errorCode;
            done.countDown();
        }

        /**
         * Holds the key layout the pad shows; the PIN test compares its first 9 entries with
         * '1'..'9' to tell the random layout from the fixed one.
         */
        public void onPinpadShow(byte[] keys) {
            shown = keys;
        }

        void await() throws InterruptedException {
            assertTrue("PIN entry did not end", done.await(10, TimeUnit.SECONDS));
        }
    }

    // ---- init and binders ----

    @Test
    public void initBuildsTheBindersAndGettersRefuseBeforeIt() throws Exception {
        // setUp cleared the singleton, so getInstence works here but getBeeper must throw
        // AidlServiceException until init has run.
        try {
            ServiceManager.getInstence().getBeeper();
            fail("getBeeper before init");
        } catch (AidlServiceException expected) {
        }
        ServiceManager sm = init();
        // assertSame shows the getter returns the same beeper object on each call rather than a
        // new one.
        assertSame(sm.getBeeper(), sm.getBeeper());
        assertNotNull(sm.getLed());
        assertNotNull(sm.getDeviceinfo());
        assertNotNull(sm.getPinpad());
        // init also records the application's package name in GlobalTransData; the key-owner test
        // uses that same name as the owner.
        assertEquals(app.getPackageName(), com.tormerix.utils.GlobalTransData.getInstance().appPackageName);
    }

    @Test
    public void noPciDeviceRefusesThePinpad() throws Exception {
        // Either init or getPinpad may throw the expected exception. The flag is set back in
        // finally so later tests in the same JVM still get a pinpad.
        SystemProperties.set("ro.pos.nopci", "true");
        try {
            ServiceManager sm = init();
            sm.getPinpad();
            fail("pinpad on a no-PCI device");
        } catch (AidlServiceException expected) {
        } finally {
            SystemProperties.set("ro.pos.nopci", "false");
        }
    }

    // ---- identity and SP clock ----

    @Test
    public void deviceInfoGivesSerialNumberAndKeepsTheSpClock() throws Exception {
        // getSN returns the value of ro.pos.sn. This test does not reset the property.
        SystemProperties.set("ro.pos.sn", "SN20240001");
        DeviceInfoBinder info = init().getDeviceinfo();
        assertEquals("SN20240001", info.getSN());
        // Only the first five time bytes are compared after the round trip, so the last byte may
        // differ.
        byte[] time = {0x31, 0x12, 0x24, 0x10, 0x30, 0x00};
        info.setSpTime(time);
        assertArrayEquals(Arrays.copyOf(time, 5), Arrays.copyOf(info.getSpTime(), 5));
    }

    // ---- beeper and LEDs ----

    @Test
    public void beeperAndLedsDriveTheDevice() throws Exception {
        ServiceManager sm = init();
        // The accessory manager exposes beepCount, beepFreq, beepTime and a leds map, so the test
        // can read back what the binders asked of the device.
        PosAccessoryManager device = PosAccessoryManager.getDefault();
        int before = device.beepCount;
        // The arguments are time 150, frequency 2700 and count 1, as the asserted fields show; one
        // call raises beepCount by exactly one.
        sm.getBeeper().beep(150, 2700, 1);
        assertEquals(before + 1, device.beepCount);
        assertEquals(2700, device.beepFreq);
        assertEquals(150, device.beepTime);
        // A negative time must make beep throw.
        try {
            sm.getBeeper().beep(-1, 2700, 1);
            fail("negative beep time");
        } catch (Exception expected) {
        }
        // Index 32 switched on is recorded as "on"; index 5 is refused with an exception.
        assertTrue(sm.getLed().enableLedIndex(32, true));
        assertEquals("on", device.leds.get(32));
        // The form with two ints sets flashing, with on and off times of 200 and 300 recorded as
        // flash:200/300.
        assertTrue(sm.getLed().enableLedIndex(64, 200, 300));
        assertEquals("flash:200/300", device.leds.get(64));
        try {
            sm.getLed().enableLedIndex(5, true);
            fail("unknown LED");
        } catch (Exception expected) {
        }
    }

    // ---- key loading, KCVs, encryption, MAC ----

    @Test
    public void keysLoadUnderTheMasterKeyWithCheckValuesCiphersAndMacs() throws Exception {
        // Each stored key's check value matches the one computed from the clear key, which shows
        // the work keys were decrypted correctly under the main key. Work key type 1 selects the
        // pin key and type 3 the MAC key.
        PinpadBinder pinpad = pinpadWithWorkKeys(init());
        assertEquals(kcv(TMK), pinpad.calcKcvForMainKeyByArea(1, 1));
        assertEquals(kcv(TPK), pinpad.calcKcvForWorkKeyByArea(1, 1, 1));
        assertEquals(kcv(TAK), pinpad.calcKcvForWorkKeyByArea(1, 1, 3));
        assertEquals(kcv(TDK), pinpad.getTDKeyKcvStringByArea(1, 1));
        // The same pin key with a check value that does not match is refused.
        assertFalse(pinpad.loadPinKeyByArea(1, 1, encUnderTmk(TPK), "00000000"));

        // These 16 bytes are two ECB blocks. Data type 2 uses the TD key, since the result equals
        // TDK's ECB encryption, and decrypting with the same type returns the input.
        String data = "0011223344556677889900AABBCCDDEE";
        String enc = pinpad.encryptDataByArea(1, 1, 2, data);
        assertEquals(hex(tdes(TDK, hex(data), true)), enc);
        assertEquals(data, pinpad.decryptDataByArea(1, 1, 2, enc));

        // ECB MAC: XOR of the 8-byte blocks, its hex text, first half encrypted, XORed with the
        // second half, encrypted again, first 8 hex characters as ASCII.
        String macData = "4D41432064617461206F66206120747261";
        // macData is 17 bytes, and m is 23 bytes after the zeros. The loop folds each byte into x
        // at i % 8, so neither the short last block nor the zeros change x.
        byte[] m = hex(macData + "000000000000");
        byte[] x = new byte[8];
        for (int i = 0; i < m.length; i++) {
            x[i % 8] ^= m[i];
        }
        // h is the 16 ASCII characters of x's hex text; its first 8 bytes are encrypted and its
        // last 8 are XORed into the result.
        byte[] h = hex(x).getBytes();
        byte[] e1 = tdes(TAK, Arrays.copyOf(h, 8), true);
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) {
            t[i] = (byte) (e1[i] ^ h[8 + i]);
        }
        // The MAC is 8 ASCII characters, and the binder returns those bytes as hex, hence the
        // comparison with hex(mac).
        byte[] mac = hex(tdes(TAK, t, true)).substring(0, 8).getBytes();
        assertEquals(hex(mac), pinpad.calcMACByArea(1, 1, macData, 3));
    }

    @Test
    public void workKeysOwnedByAnotherAppAreRefusedUntilTheOwnerIsDeleted() throws Exception {
        // Owner slot 6 is the TD key's. Adding another app and then deleting this one leaves this
        // app refused until it is added back.
        PinpadBinder pinpad = pinpadWithWorkKeys(init());
        assertTrue(pinpad.addKeyOwner(1, 1, 6, "com.other.app"));
        assertTrue(pinpad.deleteKeyOwner(1, 1, 6, app.getPackageName()));
        try {
            pinpad.encryptDataByArea(1, 1, 2, "0011223344556677");
            fail("TD key owned by another app");
        } catch (Exception expected) {
        }
        assertTrue(pinpad.addKeyOwner(1, 1, 6, app.getPackageName()));
        assertNotNull(pinpad.encryptDataByArea(1, 1, 2, "0011223344556677"));
    }

    @Test
    public void tamperEventWipesTheKeyStore() throws Exception {
        // The main key goes to area 2, so the wipe is seen on a key loaded only in this test.
        PinpadBinder pinpad = init().getPinpad();
        assertTrue(pinpad.loadMainKeyByArea(2, 1, TMK));
        assertEquals(kcv(TMK), pinpad.calcKcvForMainKeyByArea(2, 1));
        // A broadcast is delivered only when the main looper runs, so idle() is needed before
        // checking. Afterwards the check value request throws because the key is gone.
        app.sendBroadcast(new android.content.Intent("com.pos.action.HW_SENSOR_TRIGGERED").putExtra("state", 1));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            pinpad.calcKcvForMainKeyByArea(2, 1);
            fail("master key still there after the tamper event");
        } catch (Exception expected) {
        }
    }

    // ---- PIN entry ----

    @Test
    public void onlinePinGivesIso0BlockUnderThePinKeyAndTheRandomPadWhenAsked() throws Exception {
        PinpadBinder pinpad = pinpadWithWorkKeys(init());
        // The pad enters the digits of ro.pos.ped.pin, so five digits give five onInput calls;
        // finally restores 1234.
        SystemProperties.set("ro.pos.ped.pin", "43210");
        try {
            String pan = "6228480402564890018";
            // In random mode the first nine shown keys must not be '1'..'9' in order.
            pinpad.setPinpadMode(PinpadBinder.MODE_RANDOM);
            PinListener l = new PinListener();
            pinpad.setOnPinInputListener(l);
            pinpad.inputOnlinePinByArea(1, 1, pan, new byte[]{4, 5, 6});
            l.await();
            assertEquals(0, l.error);
            assertNotNull(l.confirmed);
            assertEquals(5, l.inputs.get());
            // confirmed holds the encrypted PIN block as ASCII hex text; decrypting it under TPK
            // gives the clear format 0 block.
            byte[] block = tdes(TPK, hex(new String(l.confirmed)), false);
            // ISO 9564 format 0: PIN field 0, length, digits, F padding; PAN field 0000 and the
            // 12 rightmost PAN digits without the check digit.
            byte[] pinField = hex("05" + "43210" + "FFFFFFFFF");
            // For PIN 43210 the PIN field is 0543210FFFFFFFFF. For this 19-digit PAN, substring(6,
            // 18) drops the final 8, so the PAN field is 0000040256489001.
            byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
            for (int i = 0; i < 8; i++) {
                pinField[i] ^= panField[i];
            }
            assertArrayEquals(pinField, block);
            // In fixed mode the layout starts 1..9 in order.
            byte[] ordered = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
            assertFalse(Arrays.equals(ordered, Arrays.copyOf(l.shown, 9)));

            pinpad.setPinpadMode(PinpadBinder.MODE_FIXED);
            PinListener fixed = new PinListener();
            pinpad.setOnPinInputListener(fixed);
            pinpad.inputOnlinePinByArea(1, 1, pan, new byte[]{5});
            fixed.await();
            assertArrayEquals(ordered, Arrays.copyOf(fixed.shown, 9));
            // Index 10 of the fixed layout holds '0'.
            assertEquals('0', fixed.shown[10]);
        } finally {
            SystemProperties.set("ro.pos.ped.pin", "1234");
        }
    }

    // ---- DUKPT ----

    @Test
    public void dukptPinBlockMatchesTheAnsiTestVector() throws Exception {
        PinpadBinder pinpad = init().getPinpad();
        // A TIK is loaded into slot 1 from a BDK and an initial KSN ending E00000. IncreaseKsn
        // must then make getKsnForNextTime report the counter at E00001, the KSN the expected
        // block is for.
        assertTrue(pinpad.loadDukptTIKByBDK(1, "0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000"));
        assertEquals(0, pinpad.IncreaseKsn(1));
        PosByteArray ksn = new PosByteArray();
        assertEquals(0, pinpad.getKsnForNextTime(1, ksn));
        assertEquals("FFFF9876543210E00001", hex(Arrays.copyOf(ksn.buffer, ksn.len)));
        PinListener l = new PinListener();
        pinpad.setOnPinInputListener(l);
        // The expected block is for PIN 1234, the value the online PIN test restores to
        // ro.pos.ped.pin; only the first 8 bytes of confirmed are compared.
        pinpad.inputOnlinePinDukpt(1, 0, 60, "4012345678909", new byte[]{4});
        l.await();
        // ANSI X9.24-1 test vector: PIN 1234, PAN 4012345678909, KSN FFFF9876543210E00001.
        assertEquals("1B9C1845EB993A7A", hex(Arrays.copyOf(l.confirmed, 8)));
    }

    // ---- RSA key store ----

    @Test
    public void rsaKeyPairIsKeptAndUsedByIndex() throws Exception {
        PinpadBinder pinpad = init().getPinpad();
        pinpad.GenerateRsaKeyPair(3);
        // The key pair stays in slot 3. Its public key comes out X.509-encoded and is usable by
        // the JDK's KeyFactory.
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinpad.getRsaPublicKey(3)));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, pub);
        byte[] secret = hex(TPK);
        // Ciphertext made outside with PKCS#1 padding must decrypt back to the same bytes with the
        // slot's private key.
        assertArrayEquals(secret, pinpad.decryptByRsaPri(3, c.doFinal(secret)));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(pub);
        v.update("terminal".getBytes("UTF-8"));
        assertTrue(v.verify(pinpad.signBySha256WithRsa(3, "terminal")));
    }

    // ---- SM2 / SM3 ----

    @Test
    public void sm3DigestAndSm2SignatureAndCipherInterwork() throws Exception {
        PinpadBinder pinpad = init().getPinpad();
        byte[] data = "sm data".getBytes("UTF-8");
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] sm3 = new byte[32];
        d.doFinal(sm3, 0);
        // Only the first len bytes of the buffer count as the digest.
        PosByteArray digest = pinpad.GM_SM3_Digest(data);
        assertArrayEquals(sm3, Arrays.copyOf(digest.buffer, digest.len));

        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters dom = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(dom, new SecureRandom()));
        AsymmetricCipherKeyPair kp = gen.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) kp.getPublic();
        ECPrivateKeyParameters pri = (ECPrivateKeyParameters) kp.getPrivate();
        // Uncompressed point encoding is 0x04 then X and Y, so dropping byte 0 gives the 64-byte
        // X|Y the binder takes. The private scalar is padded to exactly 32 unsigned bytes.
        byte[] pubBytes = Arrays.copyOfRange(pub.getQ().getEncoded(false), 1, 65);
        byte[] priBytes = BigIntegers.asUnsignedByteArray(32, pri.getD());

        // The signature made from the raw private key must verify with BouncyCastle's SM2Signer in
        // its default setup over the same data.
        PosByteArray sig = pinpad.GM_SM2_Sign(priBytes, data);
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, pub);
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(Arrays.copyOf(sig.buffer, sig.len)));

        // The binder's SM2 ciphertext must decrypt with BouncyCastle's SM2Engine in its default
        // mode, using the matching private key.
        PosByteArray enc = pinpad.GM_SM2_Encrypt(pubBytes, data);
        SM2Engine engine = new SM2Engine();
        engine.init(false, pri);
        assertArrayEquals(data, engine.processBlock(enc.buffer, 0, enc.len));
    }
}
