/*
 * Drives PBOCBinder through card detection and complete EMV transactions, recording each listener
 * callback as an Object[] (method name, then arguments) on one queue that next() reads in order.
 * setUp initialises Property and GlobalTransData with the application and builds the binder.
 * presentCard writes a copy of the card description and names it in ro.pos.testcard, so each test
 * chooses how the card is presented before starting. Tests answer the binder's prompts in the
 * order its callbacks ask: card confirmation, PIN, online result. The card's cryptograms are
 * recomputed here from TLV queries and the card key.
 */
package com.tormerix.services;

import com.torrovik.cardterminal.hal.utils.ByteUtils;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.CUPParam;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Card detection, the contact EMV/PBOC transaction, EMV parameter loading and TLV queries through
 * PBOCBinder, built as ServiceManager.init builds it, on the card reader and EMV
 * core stand-ins presenting the test card of stubs/testcard.properties. Expected values are taken
 * from that card description and computed here (track 2 fields, BCD amounts, the card's MAC).
 */
@RunWith(RobolectricTestRunner.class)
public class PbocBinderTest {
    /**
     * The PAN and '=' take indexes 0..16. Four expiry digits follow at 17 (3512) and three service
     * code digits at 21 (201).
     */
    private static final String TRACK2 = "6212340000000019=35122010000000000";
    private static final String PAN = "6212340000000019";
    /** The test card's AC key and CDOL1 / CDOL2 tags. */
    private static final String CARD_KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * The values of these tags, concatenated in this order, are the data the card MACs for its
     * first and second cryptogram (see dolData and mac).
     */
    private static final int[] CDOL1 = {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37};
    private static final int[] CDOL2 = {0x8A, 0x9F37, 0x95};

    private PBOCBinder binder;
    /**
     * Unbounded queue fed by both listeners from whatever thread the binder calls back on; only
     * next() reads it.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These singletons are initialised before the binder is built, and each test starts with
        // the card presented on the chip interface.
        Property.getInstance().init(app);
        GlobalTransData.getInstance().init(app);
        binder = new PBOCBinder(app);
        presentCard("icc");
    }

    /** The test card, presented on the given interfaces. */
    private void presentCard(String interfaces) throws Exception {
        // The base description is read from a path relative to the working directory. Each call
        // writes a new temp file, so an earlier file is never rewritten.
        Properties card = new Properties();
        try (InputStream in = new FileInputStream("stubs/testcard.properties")) {
            card.load(in);
        }
        // Only "present" is overridden; an empty value presents the card on no interface.
        card.setProperty("present", interfaces);
        File f = File.createTempFile("card", ".properties");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            card.store(out, null);
        }
        SystemProperties.set("ro.pos.testcard", f.getPath());
    }

    // ---- card detection ----

    private final OnCheckCardListener checkListener = new OnCheckCardListener() {
        @Override
        public void onFindingCard(int type, Intent intent) {
            events.add(new Object[]{"onFindingCard", type, intent});
        }

        @Override
        public void onError(Intent intent) {
            events.add(new Object[]{"onError", intent});
        }
    };

    @Test
    public void checkCardsReportsTheSwipedAndTheInsertedCard() throws Exception {
        // Swipe only: type 258 is reported and also stored in GlobalTransData.CardType.
        presentCard("mag");
        binder.checkCards(true, true, false, false, 5, checkListener);
        Object[] e = next("onFindingCard");
        assertEquals(258, e[1]);
        OutputMagCardInfo mag = new OutputMagCardInfo((Intent) e[2]);
        Intent in = mag.getIntent();
        String pan = TRACK2.substring(0, TRACK2.indexOf('='));
        assertEquals(pan, in.getStringExtra(OutputMagCardInfo.PAN_FLAG));
        // The masked PAN keeps the first 6 digits and everything from index 12, giving
        // 621234******0019.
        assertEquals(TRACK2.substring(17, 21), in.getStringExtra(OutputMagCardInfo.EXPIRED_DATE_FLAG));
        assertEquals(TRACK2.substring(21, 24), in.getStringExtra(OutputMagCardInfo.SERVICE_CODE_FLAG));
        assertEquals(pan.substring(0, 6) + "******" + pan.substring(12), in.getStringExtra(OutputMagCardInfo.MASKED_PAN_FLAG));
        assertEquals(TRACK2, mag.getTrack(2));
        // Track 1 must be reported present and track 3 absent; only track 2's text is compared.
        assertTrue(mag.hasTrack(1));
        assertTrue(!mag.hasTrack(3));
        assertEquals(258, GlobalTransData.getInstance().CardType);

        presentCard("icc");
        binder.checkCards(true, true, false, false, 5, checkListener);
        e = next("onFindingCard");
        assertEquals(259, e[1]);
        assertEquals(259, GlobalTransData.getInstance().CardType);

        // No card within the timeout: an error, and the card type no longer allows chip calls.
        presentCard("");
        // The shortest timeout here keeps the wait for a card that never comes brief.
        binder.checkCards(true, true, true, false, 1, checkListener);
        e = next("onError");
        assertEquals(-8, ((Intent) e[1]).getIntExtra("code", 0));
        assertEquals(257, GlobalTransData.getInstance().CardType);
        try {
            binder.confirmCardInfo();
            fail("chip call without a chip card");
        } catch (Exception expected) {
            // refused
        }
    }

    // ---- transaction, parameters, TLV queries ----

    private final OnPBOCListener pbocListener = (OnPBOCListener) java.lang.reflect.Proxy.newProxyInstance(
            OnPBOCListener.class.getClassLoader(), new Class[]{OnPBOCListener.class}, (proxy, method, args) -> {
                // A dynamic proxy records every OnPBOCListener method without implementing each
                // one. It returns null, so the test answers the binder through its own calls and
                // never through return values.
                Object[] e = new Object[1 + (args == null ? 0 : args.length)];
                e[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, e, 1, args.length);
                }
                events.add(e);
                return null;
            });

    /**
     * Clears stored terminal parameters and writes the default AID and CA key sets, so updateAID
     * or updateRID changes from an earlier test do not carry over.
     */
    private void loadDefaultParameters() {
        LoadParamManage params = LoadParamManage.getInstance();
        params.DeleteAllTerParamFile();
        params.writeAid();
        params.writeCapk();
    }

    /**
     * The sale starts chip-only and the events are consumed through AID selection, so callers
     * continue at onConfirmCardInfo.
     */
    private void startContactSale(long amount) throws Exception {
        Intent input = new InputPBOCInitData()
                .setAmount(amount)
                .selectDevice(InputPBOCInitData.USE_IC_CARD)
                .setTimeout(5)
                .getIntent();
        binder.startTransfer(0x00, input, pbocListener);
        // next discards other events, so only the order of these three is checked, not that
        // nothing else came between them.
        assertEquals(259, next("onFindingCard")[1]);
        next("onStartPBOC");
        next("onFindSelectAid");
    }

    @Test
    public void contactTransactionGoesOnlineAndCompletesWithTheCardsCryptograms() throws Exception {
        loadDefaultParameters();
        startContactSale(12345);

        Intent card = (Intent) next("onConfirmCardInfo")[1];
        assertEquals(PAN, new OutputQPBOCResult(card).getPAN());
        binder.confirmCardInfo();

        // The card's CVM list asks for online PIN; the PIN pad reports it entered.
        Object[] pin = next("onRequestInputPIN");
        assertEquals(true, pin[1]);
        // The EMV core is told the online PIN was entered (result 0) before the binder's PIN
        // confirmation.
        PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
        binder.comfirmPinpad(null);
        // Advancing the clock 200 ms lets work the binder has scheduled within that time run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));

        OutputQPBOCResult request = new OutputQPBOCResult((Intent) next("onAARequestOnlineProcess")[1]);
        // An amount of 12345 is stored in 9F02 as 6 bytes of BCD: 000000012345.
        assertEquals("000000012345", hex(binder.getEmvTlvData(0x9F02)));
        byte[] arqc = binder.getEmvTlvData(0x9F26);
        // The ARQC equals the card's MAC over the CDOL1 values read back through the TLV queries;
        // 9F27's top bits 10 mark an ARQC.
        assertEquals(hex(mac(dolData(CDOL1))), hex(arqc));
        assertEquals(0x80, binder.getEmvTlvData(0x9F27)[0] & 0xC0);
        assertEquals(hex(arqc), request.getTCData());
        assertTrue(request.get55Field().contains("9F2608" + hex(arqc)));
        // Packing these tags in this order reproduces the request's field 55 exactly.
        assertEquals(request.get55Field(), binder.getF55Filed(new int[]{0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36,
                0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84,
                0x9F09, 0x9F41}));
        // TVR: SDA passed under the loaded CA key; online PIN entered; floor limit (10000) exceeded;
        // forced online (the input's default).
        assertEquals("0000048800", hex(binder.getEmvTlvData(0x95)));
        assertEquals("DAC1", hex(binder.getEmvTlvData(0x9F45)));

        Intent answer = new Intent();
        // Response code 00 approves. The second cryptogram is then a TC (top bits 01), 8A holds
        // "00" as ASCII (3030), and the TC equals the MAC over the CDOL2 values.
        answer.putExtra(PbocAppActivity.RESP_CODE, "00");
        binder.inputOnlineProcessResult(answer);
        Object[] result = next("onTransactionResult");
        assertEquals(PbocAppActivity.RESULT_APPROVED, result[1]);
        // The cryptogram type is checked after completion, when 9F27 holds the second cryptogram's
        // information.
        assertEquals(0x40, binder.getEmvTlvData(0x9F27)[0] & 0xC0);
        assertEquals("3030", hex(binder.getEmvTlvData(0x8A)));
        assertEquals(hex(mac(dolData(CDOL2))), new OutputQPBOCResult((Intent) result[2]).getTCData());
        assertEquals(10000, binder.readEcBalance());
    }

    @Test
    public void loadedParametersDecideTheTransaction() throws Exception {
        // AID whose TAC-denial covers "SDA failed", and no CA key: declined offline at GAC1.
        LoadParamManage params = LoadParamManage.getInstance();
        params.DeleteAllTerParamFile();
        // Two edits to the first default AID: the DF13 value is replaced, and the 9F1B floor limit
        // drops from 00002710 to 00000064, that is from 10000 to 100. No CA key is written after
        // the delete.
        String aid = CUPParam.aid_data[0].replace("DF13050010000000", "DF13054000000000")
                .replace("9F1B0400002710", "9F1B0400000064");
        assertTrue(binder.updateAID(0, aid));
        // The amount of 50 stays below the new floor limit of 100.
        startContactSale(50);
        next("onConfirmCardInfo");
        binder.confirmCardInfo();
        next("onRequestInputPIN");
        binder.comfirmPinpad(null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        Object[] result = next("onTransactionResult");
        assertEquals(PbocAppActivity.RESULT_DECLINED, result[1]);
        // CID top bits 00 mark an AAC, and TVR byte 1 bit 0x40 is the SDA failure.
        assertEquals(0x00, binder.getEmvTlvData(0x9F27)[0] & 0xC0);
        assertEquals(0x40, binder.getEmvTlvData(0x95)[0] & 0x40);
        assertEquals("00000064", hex(binder.getEmvTlvData(0x9F1B)));
        assertEquals("0020", hex(binder.getEmvTlvData(0x9F09)));

        // A CA key whose check sum does not match is refused; the right one is taken.
        String capk = CUPParam.ca_data[0];
        // Only the last byte is replaced, with 00, and that is enough for updateRID to return
        // false.
        assertTrue(!binder.updateRID(0, capk.substring(0, capk.length() - 2) + "00"));
        assertTrue(binder.updateRID(0, capk));

        // Without the AID the card has no application in common with the terminal.
        binder.DelAid();
        // No timeout is set here, so the input's default applies.
        binder.startTransfer(0x00, new InputPBOCInitData().setAmount(50)
                .selectDevice(InputPBOCInitData.USE_IC_CARD).getIntent(), pbocListener);
        next("onFindingCard");
        next("onStartPBOC");
        // Waiting for onError makes next fail on any other event, so nothing may come between
        // onStartPBOC and the error.
        assertEquals(PosEmvCoreManager.ERR_NO_APP, ((Intent) next("onError")[1]).getIntExtra("code", 0));
    }

    @Test
    public void contactlessCardGoesThroughWithoutConfirmations() throws Exception {
        loadDefaultParameters();
        presentCard("picc");
        // Both chip and contactless are allowed while the card is presented only contactless.
        binder.startTransfer(0x00, new InputPBOCInitData().setAmount(300)
                .selectDevice(InputPBOCInitData.USE_IC_CARD | InputPBOCInitData.USE_RF_CARD).getIntent(), pbocListener);
        // Type 260 is reported. next skips whatever events arrive before onRequestInputPIN, so
        // their absence is not checked.
        assertEquals(260, next("onFindingCard")[1]);
        next("onRequestInputPIN");
        binder.comfirmPinpad(null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        OutputQPBOCResult request = new OutputQPBOCResult((Intent) next("onAARequestOnlineProcess")[1]);
        assertEquals(hex(mac(dolData(CDOL1))), request.getTCData());
        Intent answer = new Intent();
        // Response code 05 makes the result a decline.
        answer.putExtra(PbocAppActivity.RESP_CODE, "05");
        binder.inputOnlineProcessResult(answer);
        assertEquals(PbocAppActivity.RESULT_DECLINED, next("onTransactionResult")[1]);
        try {
            // After a contactless transaction, setEmvTlvData must throw.
            binder.setEmvTlvData(0x9F02, new byte[6], 6);
            fail("TLV data set on a contactless card");
        } catch (Exception expected) {
            // contact cards only
        }
    }

    @Test
    public void amountAskedForWhenTheInputHasNone() throws Exception {
        loadDefaultParameters();
        // The input has no amount, so the binder asks with onRequestAmount after AID selection;
        // 700 then shows in 9F02 as 000000000700.
        Intent input = new InputPBOCInitData().selectDevice(InputPBOCInitData.USE_IC_CARD).getIntent();
        binder.startTransfer(0x00, input, pbocListener);
        next("onFindingCard");
        next("onStartPBOC");
        next("onFindSelectAid");
        next("onRequestAmount");
        binder.setAmount(700L);
        next("onConfirmCardInfo");
        assertEquals("000000000700", hex(binder.getEmvTlvData(0x9F02)));
        // After stopTransfer, a late confirmCardInfo must give no event within 300 ms.
        binder.stopTransfer();
        binder.confirmCardInfo();
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    // ---- helpers ----

    private Object[] next(String name) throws InterruptedException {
        // Waits at most 10 s for each event and skips non-matching ones. It fails at once if a
        // skipped event is onError, or if any other event arrives while onError is wanted.
        while (true) {
            Object[] e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + name, e);
            if (e[0].equals(name)) {
                return e;
            }
            if (e[0].equals("onError") || name.equals("onError")) {
                fail("expected " + name + ", got " + Arrays.toString(e));
            }
        }
    }

    /** The DOL data the card MACs: each object's value from the TLV queries. */
    private byte[] dolData(int[] tags) throws Exception {
        // Raw values are concatenated without tags or lengths; a missing tag fails with the tag in
        // hex as the message.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int tag : tags) {
            byte[] v = binder.getEmvTlvData(tag);
            assertNotNull(Integer.toHexString(tag), v);
            out.write(v);
        }
        return out.toByteArray();
    }

    /** ISO 9797-1 MAC algorithm 3 (DES), padding method 2, under the card key. */
    private static byte[] mac(byte[] data) throws Exception {
        byte[] key = hex(CARD_KEY);
        // Padding method 2 appends 0x80 then zeros up to a multiple of 8. It always adds at least
        // one byte: 16 bytes become 24 and 13 become 16.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        // Single DES CBC with a zero IV under the key's left half, keeping only the last block.
        // That block is then decrypted under the right half and encrypted again under the left
        // half.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] c = cbc.doFinal(padded);
        byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        last = ecb.doFinal(last);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return ecb.doFinal(last);
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexStringToByteArray(s);
    }

    private static String hex(byte[] b) {
        return ByteUtils.bytesToHexString(b);
    }
}
