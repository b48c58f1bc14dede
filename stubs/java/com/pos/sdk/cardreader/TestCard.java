// Stand-in for the card a device's readers would see: a test card described by a properties file
// whose path the system property ro.pos.testcard names (default: stubs/testcard.properties, read
// from the working directory). The description says on which interfaces the card is presented
// (present=mag,icc,picc,m1), its magnetic tracks, the M1 serial number and, for the chip, its data
// objects (tag.<hex tag>=<hex value>), records (record.<sfi>.<n>=<tags>) and AC key (key). The chip
// answers APDUs as a simple EMV card: SELECT of the PSE/PPSE and of its AID, READ RECORD, GET
// PROCESSING OPTIONS, GET DATA, GET CHALLENGE, GENERATE AC (cryptogram: ISO 9797-1 MAC algorithm 3
// over the CDOL data under the card key) and issuer script commands.
package com.pos.sdk.cardreader;

import android.os.SystemProperties;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

final class TestCard {
    static final String PATH_PROPERTY = "ro.pos.testcard";
    static final String DEFAULT_PATH = "stubs/testcard.properties";

    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final Properties p;
    private int atc;
    // Session state of the chip, reset on power-up.
    private boolean appSelected;
    private boolean gpoDone;
    private int gacCount;
    private int firstCid;

    private TestCard(Properties p) {
        this.p = p;
        atc = Integer.parseInt(p.getProperty("tag.9F36", "0000"), 16);
    }

    /** Reads the configured description; a missing file gives a card presented nowhere. */
    static TestCard load() {
        String path = SystemProperties.get(PATH_PROPERTY, "");
        if (path == null || path.isEmpty()) {
            path = DEFAULT_PATH;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            // no card
        }
        return new TestCard(p);
    }

    boolean presentOn(String iface) {
        for (String s : p.getProperty("present", "").split(",")) {
            if (s.trim().equalsIgnoreCase(iface)) {
                return true;
            }
        }
        return false;
    }

    /** Track 1..3 as the ASCII the head reads, null when the card has no such track. */
    byte[] track(int n) {
        String t = p.getProperty("track" + n, "");
        return t.isEmpty() ? null : t.getBytes();
    }

    byte[] m1Serial() {
        return hex(p.getProperty("m1.serial", ""));
    }

    /** Powers the chip up: the session starts again; returns the ATR. */
    byte[] powerUp() {
        appSelected = false;
        gpoDone = false;
        gacCount = 0;
        return hex(p.getProperty("atr", "3B6500002063CB6600"));
    }

    /** One command: the response data followed by SW1 SW2. */
    byte[] process(byte[] apdu, boolean contactless) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x67, 0x00);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return sw(0x67, 0x00);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        }
        if (cla == 0x00 && ins == 0xA4) {
            return select(data, contactless);
        }
        if (cla == 0x00 && ins == 0xB2) {
            return readRecord(p1, p2 >> 3);
        }
        if (cla == 0x80 && ins == 0xA8) {
            return gpo(data);
        }
        if (cla == 0x80 && ins == 0xCA) {
            return getData((p1 << 8) | p2);
        }
        if (cla == 0x00 && ins == 0x84) {
            byte[] challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            return ok(challenge);
        }
        if (cla == 0x80 && ins == 0xAE) {
            return generateAc(p1, data);
        }
        if ((cla == 0x84 || cla == 0x04) && isScriptCommand(ins)) {
            return appSelected ? ok(new byte[0]) : sw(0x69, 0x85);
        }
        return sw(0x6D, 0x00);
    }

    private byte[] select(byte[] name, boolean contactless) {
        byte[] aid = tag("4F");
        byte[] directoryEntry = tlv(0x61, cat(tlv(0x4F, aid), tlv(0x50, tag("50")), tlv(0x87, tag("87"))));
        appSelected = false;
        gpoDone = false;
        gacCount = 0;
        if (!contactless && Arrays.equals(name, PSE)) {
            // The directory lies in SFI 1.
            return ok(tlv(0x6F, cat(tlv(0x84, PSE), tlv(0xA5, tlv(0x88, new byte[]{1})))));
        }
        if (contactless && Arrays.equals(name, PPSE)) {
            return ok(tlv(0x6F, cat(tlv(0x84, PPSE), tlv(0xA5, tlv(0xBF0C, directoryEntry)))));
        }
        if (name.length >= 5 && name.length <= aid.length && Arrays.equals(name, Arrays.copyOf(aid, name.length))) {
            appSelected = true;
            byte[] prop = cat(tlv(0x50, tag("50")), tlv(0x87, tag("87")));
            if (tag("9F38").length > 0) {
                prop = cat(prop, tlv(0x9F38, tag("9F38")));
            }
            return ok(tlv(0x6F, cat(tlv(0x84, aid), tlv(0xA5, prop))));
        }
        return sw(0x6A, 0x82);
    }

    private byte[] readRecord(int record, int sfi) {
        if (sfi == 1 && !appSelected) {
            if (record != 1) {
                return sw(0x6A, 0x83);
            }
            return ok(tlv(0x70, tlv(0x61, cat(tlv(0x4F, tag("4F")), tlv(0x50, tag("50")), tlv(0x87, tag("87"))))));
        }
        String tags = p.getProperty("record." + sfi + "." + record);
        if (!appSelected || tags == null) {
            return sw(0x6A, 0x83);
        }
        byte[] body = new byte[0];
        for (String t : tags.split(",")) {
            body = cat(body, tlv(Integer.parseInt(t.trim(), 16), tag(t.trim())));
        }
        return ok(tlv(0x70, body));
    }

    private byte[] gpo(byte[] data) {
        if (!appSelected || data.length < 2 || data[0] != (byte) 0x83) {
            return sw(0x69, 0x85);
        }
        atc++;
        gpoDone = true;
        gacCount = 0;
        return ok(tlv(0x77, cat(tlv(0x82, tag("82")), tlv(0x94, tag("94")))));
    }

    private byte[] getData(int t) {
        byte[] v = t == 0x9F36 ? atcBytes() : tag(Integer.toHexString(t).toUpperCase());
        if (v.length == 0) {
            return sw(0x6A, 0x88);
        }
        return ok(tlv(t, v));
    }

    /** GENERATE AC: grants the type asked for (a second AC only TC or AAC, after an ARQC). */
    private byte[] generateAc(int p1, byte[] cdolData) {
        if (!gpoDone || gacCount >= 2 || (gacCount == 1 && firstCid != 0x80)) {
            return sw(0x69, 0x85);
        }
        int cid = p1 & 0xC0;
        if (cid == 0xC0 || (gacCount == 1 && cid == 0x80)) {
            cid = 0x00;
        }
        if (gacCount == 0) {
            firstCid = cid;
        }
        gacCount++;
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(hex(p.getProperty("key"))));
        mac.update(cdolData, 0, cdolData.length);
        byte[] ac = new byte[8];
        mac.doFinal(ac, 0);
        return ok(tlv(0x77, cat(tlv(0x9F27, new byte[]{(byte) cid}), tlv(0x9F36, atcBytes()),
                tlv(0x9F26, ac), tlv(0x9F10, tag("9F10")))));
    }

    private static boolean isScriptCommand(int ins) {
        // CARD BLOCK, APPLICATION UNBLOCK/BLOCK, PIN CHANGE/UNBLOCK, PUT DATA, UPDATE RECORD
        return ins == 0x16 || ins == 0x18 || ins == 0x1E || ins == 0x24 || ins == 0xDA || ins == 0xDC;
    }

    private byte[] atcBytes() {
        return new byte[]{(byte) (atc >> 8), (byte) atc};
    }

    private byte[] tag(String t) {
        return hex(p.getProperty("tag." + t.toUpperCase(), ""));
    }

    private static byte[] ok(byte[] data) {
        return cat(data, SW_OK);
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        s = s == null ? "" : s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
