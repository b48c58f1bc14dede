/*
 * Packs an IsoPackage of configured fields into an ISO8583 byte message, and unpacks such a
 * message back into the same package's field values. Packing first builds the bitmap in field 1
 * from the fields that hold a value (addBitmap). It then writes field 0, the bitmap and each
 * flagged field through encode. Unpacking clears every field, reads field 0 and the bitmap, then
 * decodes each flagged field through decode. Fields with sub-fields are joined into one string
 * before encoding and split back after decoding.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Message layout: field 0 (message type) when configured, the bitmap, then fields 2..128 in number
 * order. Digits are BCD (odd counts: fixed fields get a leading 0 nibble, variable ones a
 * trailing 0 nibble), length prefixes are BCD. A field with sub-fields packs the sub-fields'
 * values one after another as its own value (variable sub-fields with their length in digits).
 */
public class IsoMsgFactory extends AbstractIsoMsgFactory {
    /**
     * Single shared factory, created lazily by getInstance under the class lock; the package
     * passed to each call carries all per-message state.
     */
    private static IsoMsgFactory instance;

    public static synchronized IsoMsgFactory getInstance() {
        if (instance == null) {
            instance = new IsoMsgFactory();
        }
        return instance;
    }

    @Override
    public byte[] pack(IsoPackage isoPackage) throws Packet8583Exception, IOException {
        // The bitmap is rebuilt first because the private pack decides which fields to write only
        // from field 1, not from the field values.
        addBitmap(isoPackage);
        return pack(isoPackage, false);
    }

    /** The key and the previous MAC do not enter the data: the MAC itself is the pinpad's work. */
    @Override
    public byte[] pack(IsoPackage isoPackage, String macKey, String macData)
            throws Packet8583Exception, IOException {
        // Does not call addBitmap, so field 1 must already hold the bitmap from an earlier
        // addBitmap or unpack on this package.
        return pack(isoPackage, true);
    }

    private byte[] pack(IsoPackage isoPackage, boolean withoutMac) throws Packet8583Exception, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IsoField type = isoPackage.getIsoField("0");
        if (type != null) {
            out.write(encode(type));
        }
        byte[] bitmap = bitmapField(isoPackage).getByteValue();
        out.write(bitmap);
        // Bit 1 only flags the second bitmap, so the loop starts at 2; an 8-byte bitmap stops it
        // at 64, a 16-byte one at 128.
        for (int bit = 2; bit <= bitmap.length * 8; bit++) {
            // With withoutMac, the last field of each bitmap half (64 and 128) stays out of the
            // bytes even though the bitmap still flags it.
            if (isSet(bitmap, bit) && !(withoutMac && bit % 64 == 0)) {
                IsoField field = isoPackage.getIsoField(String.valueOf(bit));
                // Throws rather than skip, so the written bitmap never flags a field whose bytes
                // are absent.
                if (field == null) {
                    throw new Packet8583Exception("field " + bit + " is in the bitmap but not configured");
                }
                out.write(encode(field));
            }
        }
        return out.toByteArray();
    }

    @Override
    public void addBitmap(IsoPackage isoPackage) throws Packet8583Exception, IOException {
        // Built at the full 16 bytes and cut to 8 below when no field above 64 has a value.
        byte[] bitmap = new byte[16];
        int last = 0;
        for (IsoField field : isoPackage) {
            // Every configured id must be a decimal number, or parseInt throws
            // NumberFormatException; ids 0 and 1 fall outside the range and are never flagged
            // here.
            int bit = Integer.parseInt(field.getId());
            // A field with sub-fields counts as present when any sub-field holds a value, even if
            // its own value is empty, because encode builds its value from them.
            if (bit >= 2 && bit <= 128 && (field.hasValue() || childValues(field))) {
                // Bits are numbered from 1, starting at the most significant bit of byte 0: field
                // 35 sets byte 34 / 8 = 4 with mask 0x80 >> (34 % 8) = 0x20.
                bitmap[(bit - 1) / 8] |= 0x80 >> ((bit - 1) % 8);
                last = Math.max(last, bit);
            }
        }
        // Bit 1 announces the second 8-byte bitmap; for example, last = 70 keeps all 16 bytes and
        // sets 0x80 in byte 0.
        if (last > 64) {
            bitmap[0] |= 0x80;
        } else {
            bitmap = Arrays.copyOf(bitmap, 8);
        }
        bitmapField(isoPackage).setValue(EncodeUtil.binary(bitmap));
    }

    @Override
    public void unpack(byte[] msg, IsoPackage isoPackage) throws Packet8583Exception, IOException {
        // Clears every field and its sub-fields first, so a value from an earlier message never
        // stays in a field this message lacks.
        for (IsoField field : isoPackage) {
            field.clear();
        }
        ByteBuffer in = ByteBuffer.wrap(msg);
        IsoField type = isoPackage.getIsoField("0");
        if (type != null) {
            decode(in, type);
        }
        // The primary bitmap is always 8 bytes, and its bit 1 says whether 8 more follow before
        // the first data field.
        byte[] bitmap = read(in, 8, "1");
        if (isSet(bitmap, 1)) {
            byte[] second = read(in, 8, "1");
            bitmap = Arrays.copyOf(bitmap, 16);
            System.arraycopy(second, 0, bitmap, 8, 8);
        }
        bitmapField(isoPackage).setValue(EncodeUtil.binary(bitmap));
        for (int bit = 2; bit <= bitmap.length * 8; bit++) {
            if (isSet(bitmap, bit)) {
                IsoField field = isoPackage.getIsoField(String.valueOf(bit));
                // Stops here because an unconfigured field has no known width, so no later field
                // could be located.
                if (field == null) {
                    throw new Packet8583Exception("field " + bit + " is in the bitmap but not configured");
                }
                decode(in, field);
            }
        }
    }

    private static IsoField bitmapField(IsoPackage isoPackage) throws Packet8583Exception {
        IsoField field = isoPackage.getIsoField("1");
        if (field == null) {
            throw new Packet8583Exception("the configuration has no bitmap field 1");
        }
        return field;
    }

    /**
     * Uses the same numbering as addBitmap: bit 1 is 0x80 of byte 0, and bit 9 is 0x80 of byte 1.
     */
    private static boolean isSet(byte[] bitmap, int bit) {
        return (bitmap[(bit - 1) / 8] & (0x80 >> ((bit - 1) % 8))) != 0;
    }

    private static boolean childValues(IsoField field) {
        if (field.ifHasChild()) {
            for (IsoField sub : field.getChild()) {
                if (sub.hasValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The field on the wire: length prefix (variable types) and value. */
    private static byte[] encode(IsoField field) throws Packet8583Exception, UnsupportedEncodingException {
        // Sub-field values replace the field's own value on every pack, so a value set directly on
        // such a field is overwritten whenever any sub-field holds one.
        if (childValues(field)) {
            field.setValue(joinChildren(field.getChild()));
        }
        IsoType type = field.getIsoType();
        int length = field.getLength();
        // Variable fields only need to stay within the configured maximum, while fixed ones must
        // match their length exactly; setValue pads shorter values but leaves longer ones as they
        // are.
        if (type.isVariable() ? length > field.getMaxLength() : valueLength(field) != length) {
            throw new Packet8583Exception("field " + field.getId() + " length " + valueLength(field)
                    + " does not fit " + type + " " + field.getMaxLength());
        }
        byte[] data;
        if (type.isBcd()) {
            // '=' becomes the nibble D so that track data packs as BCD; decode turns it back.
            String digits = field.getValue().replace('=', 'D');
            // An odd digit count gets a trailing 0 only for variable types: LLVAR_NUMERIC "123"
            // packs as 12 30 after the prefix 03.
            if (digits.length() % 2 != 0 && type.isVariable()) {
                digits += "0";
            }
            data = BCDHelper.StrToBCD(digits);
        } else {
            data = field.getByteValue();
        }
        if (!type.isVariable()) {
            return data;
        }
        // The prefix holds the length in digits for BCD types and in bytes otherwise: two digits
        // such as "19" make one byte, and three such as "019" make two bytes.
        byte[] prefix = BCDHelper.StrToBCD(String.format("%0" + type.prefixDigits() + "d", length));
        byte[] out = Arrays.copyOf(prefix, prefix.length + data.length);
        System.arraycopy(data, 0, out, prefix.length, data.length);
        return out;
    }

    private static int valueLength(IsoField field) {
        // Counts digits for BCD types and bytes in the type's charset for the others, the same
        // units getLength uses.
        return field.getIsoType().isBcd() ? field.getValue().length() : field.getByteValue().length;
    }

    private static void decode(ByteBuffer in, IsoField field) throws Packet8583Exception, UnsupportedEncodingException {
        IsoType type = field.getIsoType();
        int length = field.getLength();
        if (type.isVariable()) {
            // Reads (prefixDigits + 1) / 2 bytes, one for LL and two for LLL; the decoded digits,
            // leading zeros included, give the value's length.
            byte[] prefix = read(in, (type.prefixDigits() + 1) / 2, field.getId());
            length = Integer.parseInt(BCDHelper.bcdToString(prefix, 0, prefix.length));
        }
        if (type.isBcd()) {
            // Length counts digits here, so an odd length still takes a whole byte: 3 digits read
            // 2 bytes, which hold 4 BCD digits.
            byte[] data = read(in, (length + 1) / 2, field.getId());
            String digits = BCDHelper.bcdToString(data, 0, data.length);
            // Drops the pad nibble where encode put it: the trailing one for variable types
            // ("1230" → "123") and the leading one for fixed types ("0123" → "123").
            digits = type.isVariable() ? digits.substring(0, length) : digits.substring(digits.length() - length);
            // Every BCD type except NUMERIC turns the nibble D back into '='.
            field.setValue(type == IsoType.NUMERIC ? digits : digits.replace('D', '='));
        } else {
            field.setValue(type.isBinary() ? EncodeUtil.binary(read(in, length, field.getId()))
                    : new String(read(in, length, field.getId()), type.charset()));
        }
        // Sub-fields are filled from the decoded value in configuration order.
        if (field.ifHasChild()) {
            splitChildren(field.getValue(), field.getChild());
        }
    }

    private static byte[] read(ByteBuffer in, int count, String id) throws Packet8583Exception {
        // Checked before each read, so a short message throws with the field id instead of a
        // BufferUnderflowException.
        if (in.remaining() < count) {
            throw new Packet8583Exception("message ends inside field " + id);
        }
        byte[] data = new byte[count];
        in.get(data);
        return data;
    }

    /** Sub-field values in order, up to the last that holds one; variable ones after their length. */
    private static String joinChildren(IsoPackage child) {
        // The first pass finds the 1-based position of the last sub-field with a value; empty
        // sub-fields after it are left out of the join.
        int last = 0;
        int index = 0;
        for (IsoField sub : child) {
            index++;
            if (sub.hasValue()) {
                last = index;
            }
        }
        StringBuilder sb = new StringBuilder();
        index = 0;
        for (IsoField sub : child) {
            if (++index > last) {
                break;
            }
            IsoType type = sub.getIsoType();
            if (type.isVariable()) {
                // Variable sub-fields get a prefix with their value's character count, so LLVAR
                // "AB" becomes "02AB"; an empty one before the last filled sub-field writes "00".
                sb.append(String.format("%0" + type.prefixDigits() + "d", sub.getValue().length()));
                sb.append(sub.getValue());
            } else if (sub.hasValue()) {
                sb.append(sub.getValue());
            } else {
                // An empty fixed sub-field before the last filled one is filled with getLength
                // copies of its supplementary character, so later sub-fields keep their positions.
                for (int i = 0; i < sub.getLength(); i++) {
                    sb.append(sub.getSupplementaryCharacter());
                }
            }
        }
        return sb.toString();
    }

    private static void splitChildren(String value, IsoPackage child) throws UnsupportedEncodingException {
        int pos = 0;
        for (IsoField sub : child) {
            // Sub-fields past the end of the value are left unset.
            if (pos >= value.length()) {
                break;
            }
            int length = sub.getLength();
            if (sub.getIsoType().isVariable()) {
                int digits = sub.getIsoType().prefixDigits();
                length = Integer.parseInt(value.substring(pos, pos + digits));
                pos += digits;
            }
            // A value that ends inside a sub-field gives that sub-field only the characters that
            // remain.
            int end = Math.min(pos + length, value.length());
            sub.setValue(value.substring(pos, end));
            pos = end;
        }
    }
}
