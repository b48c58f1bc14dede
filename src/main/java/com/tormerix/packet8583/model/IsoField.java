package com.tormerix.packet8583.model;

import com.tormerix.utils.BCDHelper;

import java.io.UnsupportedEncodingException;

/**
 * One configured ISO8583 field and its value. Fixed types keep the configured length and pad a
 * shorter value with the supplementary character (digits on the left, text and bytes on the
 * right); variable types take the length of the value set, up to the configured maximum.
 * A field may hold sub-fields (getChild()), whose values make up its own when packed.
 */
public class IsoField {
    private final String id;
    private final IsoType isoType;
    private final int maxLength;
    private int length;
    private String value = "";
    private byte[] byteValue = new byte[0];
    private String supplementaryCharacter;
    private IsoPackage child;

    public IsoField(String id, IsoType isoType, int length) {
        this.id = id;
        this.isoType = isoType;
        this.maxLength = length;
        this.length = isoType.isVariable() ? 0 : length;
        this.supplementaryCharacter = isoType == IsoType.NUMERIC ? "0"
                : isoType == IsoType.BINARY ? "\0" : " ";
    }

    public String getId() {
        return id;
    }

    public IsoType getIsoType() {
        return isoType;
    }

    /** The configured length: fixed length, or the most a variable value may hold. */
    public int getMaxLength() {
        return maxLength;
    }

    /** Digits for BCD types, bytes for the others. */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSupplementaryCharacter() {
        return supplementaryCharacter;
    }

    public void setSupplementaryCharacter(String supplementaryCharacter) {
        this.supplementaryCharacter = supplementaryCharacter;
    }

    public void setValue(String value) throws UnsupportedEncodingException {
        if (!isoType.isVariable()) {
            StringBuilder padded = new StringBuilder(value);
            while (padded.length() < length) {
                if (isoType == IsoType.NUMERIC) {
                    padded.insert(0, supplementaryCharacter);
                } else {
                    padded.append(supplementaryCharacter);
                }
            }
            value = padded.toString();
        }
        this.value = value;
        this.byteValue = value.getBytes(isoType.charset());
        if (isoType.isVariable()) {
            length = isoType.isBcd() ? value.length() : byteValue.length;
        }
    }

    /** The value as set; "" when the field holds none. */
    public String getValue() {
        return value;
    }

    /** The value's bytes in the type's charset (binary: setBinaryBit's bytes come back unchanged). */
    public byte[] getByteValue() {
        return byteValue;
    }

    public boolean hasValue() {
        return value.length() > 0;
    }

    /** Drops the value, and those of the sub-fields. */
    public void clear() {
        value = "";
        byteValue = new byte[0];
        if (child != null) {
            for (IsoField field : child) {
                field.clear();
            }
        }
    }

    public boolean ifHasChild() {
        return child != null && child.iterator().hasNext();
    }

    public IsoPackage getChild() {
        return child;
    }

    public void setChild(IsoPackage child) {
        this.child = child;
    }

    @Override
    public String toString() {
        return id + "=" + (isoType.isBinary() ? BCDHelper.bcdToString(byteValue, 0, byteValue.length) : value);
    }
}
