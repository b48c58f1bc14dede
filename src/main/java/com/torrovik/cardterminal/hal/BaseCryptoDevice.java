/*
 * Contract for a crypto device on the terminal: storing a set of named keys (temp, KLK, MMAC,
 * MPIN, SMAC, Log, DK, SPIN, symmetric, TIK) and reading back their check values, computing MACs,
 * encrypting and decrypting data, and running online PIN entry with an on-screen pad that reports
 * presses through PinPadCallback. Remote key loading is a separate nested contract that an
 * implementation receives through setRKL and returns through getRKL. isEnableDUKPT, saveTIK and
 * the KSN getters cover a DUKPT mode.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.view.View;

import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.HashMap;

public interface BaseCryptoDevice {

    int getPinScreenId();

    /**
     * String constants for the ten digit keys and the enter, cancel and back keys; as interface
     * fields they are implicitly public, static and final, so every implementing class sees them
     * unqualified.
     */
    public String one = "1";
    public String two = "2";
    public String three = "3";
    public String four = "4";
    public String five = "5";
    public String six = "6";
    public String seven = "7";
    public String eight = "8";
    public String nine = "9";
    public String zero = "0";
    public String success = "enter";
    public String cancel = "cancel";
    public String back = "back";

    /**
     * An empty nested class with no members; as an interface member it is implicitly public and
     * static.
     */
    class PinPadButtons {
    }

    void saveTempKey(byte[] key) throws CryptoDeviceException;

    byte[] getTempKeyKcv() throws CryptoDeviceException;

    String getTempKeyKcvStr() throws CryptoDeviceException;

    /**
     * saveKLK is the only key save that throws SaveKLKException; every other save method here
     * declares CryptoDeviceException.
     */
    void saveKLK(byte[] key) throws SaveKLKException;

    void saveMMAC(byte[] key) throws CryptoDeviceException;

    void saveMPIN(byte[] key) throws CryptoDeviceException;

    void saveSMAC(byte[] key) throws CryptoDeviceException;

    void saveLog(byte[] key) throws CryptoDeviceException;

    void saveDK(byte[] key) throws CryptoDeviceException;

    void saveSPIN(byte[] key) throws CryptoDeviceException;

    /**
     * Each key's check value comes in two forms, a raw byte array and a String; the declarations
     * pair them up, except that getSMACKcvStr follows the Log pair.
     */
    byte[] getKLKKcv() throws CryptoDeviceException;

    String getKLKKcvStr() throws CryptoDeviceException;

    byte[] getMMACKcv() throws CryptoDeviceException;

    String getMMACKcvStr() throws CryptoDeviceException;

    byte[] getMPINKcv() throws CryptoDeviceException;

    String getMPINKcvStr() throws CryptoDeviceException;

    byte[] getSMACKcv() throws CryptoDeviceException;

    byte[] getLogKcv() throws CryptoDeviceException;

    String getLogKcvStr() throws CryptoDeviceException;

    String getSMACKcvStr() throws CryptoDeviceException;

    byte[] calcMAC(final byte[] data) throws CryptoDeviceException;

    String calcMACStr(final byte[] data) throws CryptoDeviceException;

    byte[] encryptData(final byte[] data) throws CryptoDeviceException;

    byte[] encryptLogData(final byte[] data) throws CryptoDeviceException;

    /**
     * Of the three online PIN calls, only onlinePinEntered declares no checked exception, and it
     * takes the start pad data as its only input.
     */
    int startOnlinePinEntry(final String cardHolderAccountNumber, final byte[] arqc) throws CryptoDeviceException;

    int onlinePinEntered(final byte[] startPinPadData);

    void stopOnlinePinEntry() throws CryptoDeviceException;

    void setPinPadCallback(PinPadCallback pinPadCallback);

    void setPinPadUIButtons(HashMap<String, View> pinPadButtons);

    interface PinPadCallback {

        void onNumPressed();

        void onBackPressed();

        void onClearPressed();

        void onOkPressed();

        void onCancelPressed();
    }

    void saveSymmetricKey(byte[] key) throws CryptoDeviceException;

    byte[] encryptDataBySymmetricKey(final byte[] data) throws CryptoDeviceException;

    byte[] decryptDataBySymmetricKey(final byte[] encryptedData) throws CryptoDeviceException;

    byte[] decryptDataBySymmetricKeyFromLocalArea(final byte[] encryptedData) throws CryptoDeviceException;

    byte[] decryptLogData(final byte[] encryptedData) throws CryptoDeviceException;

    /**
     * Key-pair handling in two styles: the Context overloads persist keys through the given
     * Context, generating and saving in one step and loading them again for the CSR, encryption
     * and decryption, while generateClearKeyPair and generateCSR(KeyPair) work on an in-memory
     * pair that saveKeyPair can later store.
     */
    public interface RemoteKeyLoading {

        boolean hasPrivateKey(Context context);

        void generateKeyPair(final Context context) throws GenerateKeyPairException, SavePrivateKeyException, SavePublicKeyException;

        KeyPair generateClearKeyPair() throws GenerateKeyPairException;

        String generateCSR(final Context context) throws CSRGenerationException, LoadPrivateKeyException, LoadPublicKeyException;

        String generateCSR(final KeyPair keyPair) throws CSRGenerationException;

        void deletePrivateKey(final Context context);

        byte[] decrypt(final Context context, final byte[] data) throws LoadPrivateKeyException, DecryptException;

        byte[] encrypt(final Context context, final byte[] data) throws LoadPrivateKeyException, EncryptException;

        PrivateKey getPrivateKey(final Context context) throws LoadPrivateKeyException;

        void saveKeyPair(Context context, KeyPair keyPair) throws SavePublicKeyException, SavePrivateKeyException;
    }

    void setRKL(RemoteKeyLoading rkl);

    RemoteKeyLoading getRKL();

    boolean isEnableDUKPT();

    /**
     * saveTIK takes three separate arrays, one each for the PIN, MAC and data-encryption keys
     * named in its parameters.
     */
    void saveTIK(final byte[] tikKcvPinKey, byte[] tikKcvMacKey, byte[] tikKcvDataEncryptionKey) throws CryptoDeviceException;

    byte[] getKSN() throws CryptoDeviceException;

    String getKSNStr() throws CryptoDeviceException;
}
