package com.sdk.common;

import android.util.Base64;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Especial para crypto.
 */
public class CryptoBuffer {

    private byte[] data;

    /**
     * Uses the platform default charset. A null initialData throws.
     */
    public CryptoBuffer(String initialData) {
        data = initialData.getBytes();
    }

    /**
     * @return si esta vacio
     */
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    /**
     * Rellena con ceros a un tamaño de bloque de 8.
     *
     * @return este buffer
     */
    public CryptoBuffer padToBlock() {
        return padToBlock((byte) 0);
    }

    /**
     * Block size is fixed at 8.
     */
    public CryptoBuffer padToBlock(byte padByte) {
        return padTo(8, padByte);
    }

    /**
     * Rellena a un tamaño de bloque especificado.
     *
     * @param blockSize tamaño del bloque
     * @return este buffer
     */
    public CryptoBuffer padTo(int blockSize, byte padByte) {
        // Pads only when the length is not a multiple of blockSize. For example, 13 bytes with
        // block 8 gains 3 pad bytes and becomes 16, while 16 or 0 bytes stay unchanged. blockSize
        // 0 throws ArithmeticException.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            byteArrayOutputStream.write(data);
            if (byteArrayOutputStream.size() % blockSize != 0) {
                byte[] padding = new byte[blockSize - (byteArrayOutputStream.size() % blockSize)];

                Arrays.fill(padding, padByte);
                byteArrayOutputStream.write(padding);
            }
            data = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Encrypt esta data usando el crypto
     *
     * @return objecto buffer.
     * @throws CryptoDeviceException si el crypto falla
     */
    public CryptoBuffer encrypt() throws CryptoDeviceException {
        // Always zero-pads to 8 first, then replaces the data with the device's encrypted bytes.
        data = AbstractTerminal.getInstance().getCryptoDevice().encryptData(padToBlock().data);
        return this;
    }

    /**
     * Codifica a base 64
     *
     * @return objecto buffer.
     */
    public CryptoBuffer base64Encode() {
        // NO_WRAP yields one line with no line breaks.
        data = Base64.encode(data, Base64.NO_WRAP);
        return this;
    }

    /**
     * Acceso a data
     *
     * @return los datos en bytes
     */
    public byte[] getData() {
        // Returns the internal array, not a copy.
        return data;
    }

}
