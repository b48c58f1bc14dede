package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.FrameLayout;

import com.pos.sdk.security.PosSecurityManager;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto device of the terminal (AbstractTerminal.getCryptoDevice() after init) on the
 * PIN pad stand-in. Expected values are computed here with javax.crypto / BouncyCastle or are
 * published test vectors.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoDeviceTest {
    private static final String KLK = "404142434445464748494A4B4C4D4E4F";
    private static final String MMAC = "11223344556677888877665544332211";
    private static final String MPIN = "0123456789ABCDEFFEDCBA9876543210";
    private static final String SMAC = "1F2E3D4C5B6A79880897A6B5C4D3E2F1";
    private static final String DK = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
    private static final String LOG = "00112233445566778899AABBCCDDEEFF";
    private static final String SPIN = "7C6B5A4938271605F0E1D2C3B4A59687";

    private Application app;
    private TerminalTest.MemoryPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PosSecurityManager.getDefault().PedErase();
        AbstractTerminal.ourInstance = null;
        preferences = new TerminalTest.MemoryPreferences();
    }

    @After
    public void tearDown() {
        SystemProperties.set("ro.pos.ped.pin", "1234");
    }

    private BaseCryptoDevice crypto() {
        Terminal.getInstance().init(app, preferences);
        return AbstractTerminal.getInstance().getCryptoDevice();
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexStringToByteArray(s);
    }

    private static String hex(byte[] b) {
        return ByteUtils.bytesToHexString(b);
    }

    private static byte[] tdes(String keyHex, byte[] data, boolean encrypt) throws Exception {
        byte[] k = hex(keyHex);
        byte[] k24 = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return c.doFinal(data);
    }

    /** A key sent encrypted under its parent. */
    private static byte[] wrapped(String key, String parent) throws Exception {
        return tdes(parent, hex(key), true);
    }

    private static String kcv(String keyHex) throws Exception {
        return hex(tdes(keyHex, new byte[8], true)).substring(0, 6);
    }

    private static byte[] awaitPinBlock(BaseCryptoDevice crypto) throws Exception {
        byte[] buffer = new byte[64];
        long end = System.currentTimeMillis() + 10000;
        int length;
        while ((length = crypto.onlinePinEntered(buffer)) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("no PIN block: " + length, length > 0);
        return Arrays.copyOf(buffer, length);
    }

    @Test
    public void keysLoadUnderTheKlkWithKcvsAndServeMacAndEncryption() throws Exception {
        BaseCryptoDevice crypto = crypto();
        assertNull(crypto.getKLKKcvStr());
        assertNull(crypto.calcMACStr(new byte[32]));
        try {
            crypto.saveKLK(new byte[15]);
            fail("a 15-byte KLK");
        } catch (SaveKLKException expected) {
        }

        crypto.saveKLK(hex(KLK));
        crypto.saveMMAC(wrapped(MMAC, KLK));
        crypto.saveMPIN(wrapped(MPIN, KLK));
        crypto.saveSMAC(wrapped(SMAC, MMAC));
        crypto.saveDK(wrapped(DK, MMAC));
        crypto.saveLog(wrapped(LOG, MPIN));
        assertEquals(kcv(KLK), crypto.getKLKKcvStr());
        assertEquals(kcv(MMAC), crypto.getMMACKcvStr());
        assertEquals(kcv(MPIN), crypto.getMPINKcvStr());
        assertEquals(kcv(SMAC), crypto.getSMACKcvStr());
        assertEquals(kcv(LOG), crypto.getLogKcvStr());

        // MAC of a SHA-256 digest with SMAC: ANSI X9.19, 16 hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("{\"CMD\":\"PRINT\"}".getBytes(StandardCharsets.UTF_8));
        ISO9797Alg3Mac retail = new ISO9797Alg3Mac(new DESEngine());
        retail.init(new KeyParameter(hex(SMAC)));
        retail.update(digest, 0, digest.length);
        byte[] mac = new byte[8];
        retail.doFinal(mac, 0);
        assertEquals(hex(mac), crypto.calcMACStr(digest));

        byte[] data = "card data 0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] padded = Arrays.copyOf(data, 32);
        assertArrayEquals(tdes(DK, padded, true), crypto.encryptData(padded));
        byte[] log = crypto.encryptLogData(padded);
        assertArrayEquals(tdes(LOG, padded, true), log);
        assertArrayEquals(padded, crypto.decryptLogData(log));
    }

    @Test
    public void privateKeyCipherOutlivesARestartThroughTheLocalCopy() throws Exception {
        BaseCryptoDevice crypto = crypto();
        String key = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        crypto.saveSymmetricKey(hex(key));
        byte[] pem = "-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n".getBytes(StandardCharsets.US_ASCII);
        byte[] padded = Arrays.copyOf(pem, (pem.length + 7) / 8 * 8);
        byte[] encrypted = crypto.encryptDataBySymmetricKey(pem);
        assertArrayEquals(tdes(key, padded, true), encrypted);
        assertArrayEquals(padded, crypto.decryptDataBySymmetricKey(encrypted));

        // A restart: the PIN pad has lost its clear key slot, the terminal starts again.
        PosSecurityManager.getDefault().PedErase();
        AbstractTerminal.ourInstance = null;
        BaseCryptoDevice restarted = crypto();
        assertFalse(Arrays.equals(padded, restarted.decryptDataBySymmetricKey(encrypted)));
        assertArrayEquals(padded, restarted.decryptDataBySymmetricKeyFromLocalArea(encrypted));
    }

    /** A 120 x 80 button at (left, top) of the content. */
    private static View button(FrameLayout content, int left, int top) {
        View button = new View(content.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 80);
        params.leftMargin = left;
        params.topMargin = top;
        content.addView(button, params);
        return button;
    }

    /** Left, top, right, bottom on screen as 4-digit hex each. */
    private static String bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        assertTrue(at[1] >= 300);
        return String.format("%04X%04X%04X%04X", at[0], at[1], at[0] + 120, at[1] + 80);
    }

    @Test
    public void onlinePinIsAnIso0BlockUnderMpinOrALoadedSpinAndThePadReachesTheScreen() throws Exception {
        BaseCryptoDevice crypto = crypto();
        assertEquals(147, crypto.getPinScreenId());
        assertFalse(crypto.isEnableDUKPT());
        crypto.saveKLK(hex(KLK));
        crypto.saveMPIN(wrapped(MPIN, KLK));

        int[] pressed = new int[2];
        crypto.setPinPadCallback(new BaseCryptoDevice.PinPadCallback() {
            public void onNumPressed() {
                pressed[0]++;
            }

            public void onBackPressed() {
            }

            public void onClearPressed() {
            }

            public void onOkPressed() {
                pressed[1]++;
            }

            public void onCancelPressed() {
            }
        });
        // The PIN screen's buttons, laid out in a window.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(screen);
        screen.setContentView(content);
        HashMap<String, View> buttons = new HashMap<>();
        buttons.put(BaseCryptoDevice.one, button(content, 10, 300));
        buttons.put(BaseCryptoDevice.success, button(content, 250, 620));
        shadowOf(Looper.getMainLooper()).idle();
        crypto.setPinPadUIButtons(buttons);

        SystemProperties.set("ro.pos.ped.pin", "90817");
        String pan = "4761739001010119";
        assertEquals(0, crypto.startOnlinePinEntry(pan, null));
        byte[] block = tdes(MPIN, awaitPinBlock(crypto), false);
        // ISO 9564 format 0: 0, length, PIN digits, F padding, XOR 0000 and the 12 rightmost PAN
        // digits without the check digit.
        byte[] pinField = hex("0590817FFFFFFFFF");
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        assertArrayEquals(pinField, block);
        assertArrayEquals(new int[]{5, 1}, pressed);

        // The pad's keys where the screen shows them: left, top, right, bottom; key 1 first,
        // enter twelfth.
        byte[] layout = PosSecurityManager.getDefault().keyLayout;
        assertEquals(bounds(buttons.get(BaseCryptoDevice.one)), hex(Arrays.copyOfRange(layout, 0, 8)));
        assertEquals(bounds(buttons.get(BaseCryptoDevice.success)), hex(Arrays.copyOfRange(layout, 88, 96)));

        // Once a PIN key (SPIN, under MPIN) is loaded, the block is made under it.
        crypto.saveSPIN(wrapped(SPIN, MPIN));
        crypto.startOnlinePinEntry(pan, null);
        assertArrayEquals(pinField, tdes(SPIN, awaitPinBlock(crypto), false));

        // A stopped entry ends without a block.
        SystemProperties.set("ro.pos.ped.pin", "123456789012");
        crypto.startOnlinePinEntry(pan, null);
        crypto.stopOnlinePinEntry();
        long end = System.currentTimeMillis() + 5000;
        while (crypto.onlinePinEntered(new byte[64]) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(-1, crypto.onlinePinEntered(new byte[64]));
    }

    @Test
    public void dukptPinBlockAndKsnMatchTheAnsiTestVector() throws Exception {
        BaseCryptoDevice crypto = crypto();
        // ANSI X9.24-1: BDK 0123456789ABCDEFFEDCBA9876543210 gives this initial key for KSN
        // FFFF9876543210E00000; with KSN ...E00001, PIN 1234 and PAN 4012345678909 the block is
        // 1B9C1845EB993A7A.
        byte[] tik = hex("6AC292FAA1315B4D858AB3A3D7D5933A" + "FFFF9876543210E00001");
        crypto.saveTIK(tik, tik, tik);
        assertTrue(crypto.isEnableDUKPT());
        assertEquals("FFFF9876543210E00001", crypto.getKSNStr());

        crypto.startOnlinePinEntry("4012345678909", null);
        assertEquals("1B9C1845EB993A7A", hex(awaitPinBlock(crypto)));
        // The next entry is made under the next KSN (...E00002): block 10A01C8D02C69107.
        assertEquals("FFFF9876543210E00002", crypto.getKSNStr());
        crypto.startOnlinePinEntry("4012345678909", null);
        assertEquals("10A01C8D02C69107", hex(awaitPinBlock(crypto)));
    }
}
