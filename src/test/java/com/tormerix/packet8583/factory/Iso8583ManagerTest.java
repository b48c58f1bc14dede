/*
 * Checks ISO 8583 packing under Robolectric: fields set on one Iso8583Manager are packed to bytes,
 * compared digit by digit with a hand-built hex string, and unpacked by a second manager into
 * equal values. hex and ascii build the expected bytes and hex text, and BCDHelper.bcdToString
 * renders the packed message as hex for the comparison. Further tests cover the sub-fields of
 * field 60, the MAC input, and the Packet8583Exception raised for oversize fields, truncated or
 * unconfigured messages and a missing configuration.
 */
package com.tormerix.packet8583.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.utils.BCDHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Iso8583Manager packs the fields set on it with the shipped configuration
 * (assets/packet8583/iso8583.xml) and unpacks the message into the same fields.
 */
@RunWith(RobolectricTestRunner.class)
public class Iso8583ManagerTest {

    /**
     * Drops spaces and reads each pair of hex digits as one byte; an odd digit left over is
     * ignored.
     */
    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Writes each character's code as two uppercase hex digits, for example "T" gives 54, giving
     * the hex form of the ASCII fields in the expected message.
     */
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(String.format("%02X", (int) c));
        }
        return sb.toString();
    }

    @Test
    public void packedMessageUnpacksToTheSameFields() throws Exception {
        byte[] pinBlock = hex("00 11 22 33 44 55 66 FF");
        // icc is 11 bytes, so field 55's LLL byte-count prefix below is 0011.
        byte[] icc = hex("9F 26 08 01 02 03 04 05 06 07 08");
        Iso8583Manager sender = new Iso8583Manager(RuntimeEnvironment.getApplication());
        sender.setBit(0, "0200");
        sender.setBit(2, "6225880123456789012");
        sender.setBit(3, "000000");
        sender.setBit(4, "1500");
        sender.setBit(22, "51");
        sender.setBit(35, "6225880123456789012=2512");
        sender.setBit(41, "T0000001");
        // The third argument is the pad used to fill field 42 to 15 characters: "M1" plus 13
        // stars.
        sender.setBit("42", "M1", "*");
        sender.setBit(44, "ACQ 01");
        sender.setBit(48, "note");
        sender.setBinaryBit(52, pinBlock);
        sender.setBinaryBit(55, icc);

        // The device services switch every log on; card data must still stay out of it.
        LogUtil.openAllLog();
        ShadowLog.clear();
        byte[] msg = sender.pack();

        // The MTI takes the first two bytes and the bitmap the next eight. Length prefixes follow
        // the worked counts: 19 digits for field 2, 24 for field 35 (19 digits, "=" and 4 digits),
        // 06 for the six characters of ACQ 01.
        String expected = "0200"
                + "70000400 20D11200"                          // bits 2,3,4 / 22 / 35 / 41,42,44,48 / 52,55
                + "19" + "62258801234567890120"              // LLVAR_NUMERIC: 19 digits, trailing 0 nibble
                + "000000"
                + "000000001500"                              // NUMERIC 12: left 0s
                + "0051"                                      // NUMERIC 3: 051, leading 0 nibble
                + "24" + "6225880123456789012D2512"          // LLTRACK: '=' is D
                + ascii("T0000001")
                + ascii("M1*************")                    // ALPHA 15 with the given pad
                + "06" + ascii("ACQ 01")                      // LLVAR: byte count
                + "0004" + ascii("note")                      // LLLVAR: byte count
                + "00112233445566FF"
                + "0011" + "9F26080102030405060708";          // LLLBINARY: byte count
        assertEquals(expected.replace(" ", ""), BCDHelper.bcdToString(msg, 0, msg.length));

        Iso8583Manager receiver = new Iso8583Manager(RuntimeEnvironment.getApplication());
        // A field set before unpack reads empty afterwards, so unpack starts from a fresh set of
        // fields.
        receiver.setBit(39, "05");
        receiver.unpack(msg);
        assertEquals("0200", receiver.getBit(0));
        // Bit 1 returns the raw bitmap bytes.
        assertArrayEquals(hex("70000400 20D11200"), receiver.getBitBytes(1));
        assertEquals("6225880123456789012", receiver.getBit(2));
        assertEquals("000000", receiver.getBit(3));
        assertEquals("000000001500", receiver.getBit(4));
        // Field 22 reads back padded as 051, not as the 51 that was set.
        assertEquals("051", receiver.getBit(22));
        // The D written for "=" in field 35 reads back as "=".
        assertEquals("6225880123456789012=2512", receiver.getBit(35));
        assertEquals("T0000001", receiver.getBit(41));
        assertEquals("M1*************", receiver.getBit("42"));
        assertEquals("ACQ 01", receiver.getBit(44));
        assertEquals("note", receiver.getBit(48));
        assertArrayEquals(pinBlock, receiver.getBitBytes(52));
        assertArrayEquals(icc, receiver.getBitBytes(55));
        assertEquals("a field not in the message is empty", "", receiver.getBit(39));
        // Field 5 reads null, whereas field 39 reads the empty string.
        assertEquals(null, receiver.getBit(5));
        // Repacking the unpacked fields reproduces the message byte for byte.
        assertArrayEquals(msg, receiver.pack());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The full card number must appear in no log line.
            assertFalse(item.msg, item.msg.contains("6225880123456789012"));
        }
        LogUtil.closeLog();
    }

    @Test
    public void subFieldsAndMacData() throws Exception {
        Iso8583Manager sender = new Iso8583Manager(RuntimeEnvironment.getApplication());
        sender.setBit(0, "0200");
        // Sub-field numbers start at 1.
        sender.setChildBit(60, 1, "22");
        sender.setChildBit(60, 2, "123456");
        sender.setChildBit(60, 3, "3");
        sender.setBinaryBit(64, hex("0102030405060708"));

        byte[] msg = sender.pack();
        // 60: sub-fields n2 n6 n3 (3 -> 003) = 11 digits, LLL prefix 0011, trailing 0 nibble
        String expected = "0200" + "0000000000000011" + "0011" + "221234560030" + "0102030405060708";
        assertEquals(expected, BCDHelper.bcdToString(msg, 0, msg.length));
        // The MAC input is the packed message without its last 8 bytes, which hold field 64.
        byte[] macData = sender.getMacData("0123456789ABCDEF", null);
        assertArrayEquals(Arrays.copyOf(msg, msg.length - 8), macData);

        Iso8583Manager receiver = new Iso8583Manager(RuntimeEnvironment.getApplication());
        receiver.unpack(msg);
        assertEquals("22", receiver.getChildBit(60, 1));
        assertEquals("123456", receiver.getChildBit(60, 2));
        assertEquals("003", receiver.getChildBit(60, 3));
        // An absent fourth sub-field reads as empty.
        assertEquals("", receiver.getChildBit(60, 4));
        // The whole field reads as the joined sub-field digits, without the pad nibble.
        assertEquals("22123456003", receiver.getBit(60));
    }

    @Test
    public void refusesWhatDoesNotFit() throws Exception {
        Iso8583Manager manager = new Iso8583Manager(RuntimeEnvironment.getApplication());
        manager.setBit(0, "0200");
        // Nine characters, one more than ALPHA 8 allows.
        manager.setBit(41, "T00000012");                      // ALPHA 8
        assertPackRefused(manager, "41");
        manager.deleteBit(41);
        // Twenty digits, one more than 19.
        manager.setBit(2, "62258801234567890123");           // LLVAR_NUMERIC up to 19
        assertPackRefused(manager, "2");
        // clean clears every field including the MTI, so the MTI is set again.
        manager.clean();
        manager.setBit(0, "0200");
        manager.setBit(44, "ACQ");
        byte[] msg = manager.pack();

        try {
            // Dropping the last byte cuts into field 44, the last field, and the error names it.
            manager.unpack(Arrays.copyOf(msg, msg.length - 1));
            fail("a cut message unpacked");
        } catch (Packet8583Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("44"));
        }
        byte[] unknown = msg.clone();
        // The MTI takes 2 bytes, so index 8 is bitmap byte 7, covering bits 49 to 56; its lowest
        // bit, 0x01, is bit 56.
        unknown[2 + 6] |= 0x01;                               // bit 56 is not configured
        try {
            manager.unpack(unknown);
            fail("an unconfigured field unpacked");
        } catch (Packet8583Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("56"));
        }

        // With a tag that has no configuration, setBit throws; restore8583XMLconfig returns to the
        // shipped configuration.
        manager.Load8583XMLconfigByTag("NoSuchConfig");
        try {
            manager.setBit(2, "1");
            fail("set a field without a configuration");
        } catch (Packet8583Exception expected) {
        }
        manager.restore8583XMLconfig();
        manager.setBit(2, "1");
        assertEquals("1", manager.getBit(2));
    }

    /**
     * The message must start with "field N " including the space, so "field 4" cannot match an
     * error about field 41.
     */
    private static void assertPackRefused(Iso8583Manager manager, String field) throws Exception {
        try {
            manager.pack();
            fail("field " + field + " packed beyond its length");
        } catch (Packet8583Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("field " + field + " "));
        }
    }
}
