package com.tormerix.packet8583.factory;

import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;

/**
 * Packs an IsoPackage into a message and unpacks a message into one.
 */
public abstract class AbstractIsoMsgFactory {

    /** Message type (field 0), bitmap (field 1, built from the fields that hold values), then the fields in order. */
    public abstract byte[] pack(IsoPackage isoPackage) throws Packet8583Exception, IOException;

    /**
     * The data a MAC is computed over: the message as the bitmap already in field 1 describes it,
     * less the MAC field (64 or 128).
     */
    public abstract byte[] pack(IsoPackage isoPackage, String macKey, String macData)
            throws Packet8583Exception, IOException;

    /** Clears the package, then fills it with the fields of msg. */
    public abstract void unpack(byte[] msg, IsoPackage isoPackage) throws Packet8583Exception, IOException;

    /** Sets field 1 to the bitmap of the fields that hold values (16 bytes when one above 64 does). */
    public abstract void addBitmap(IsoPackage isoPackage) throws Packet8583Exception, IOException;
}
