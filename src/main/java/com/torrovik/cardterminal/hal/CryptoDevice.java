package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.view.View;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.services.PinpadBinder;
import com.pos.sdk.utils.PosByteArray;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The terminal's keys, kept by the device PIN pad (PinpadBinder) in key area 1:
 * the KLK is the area's protect key (loaded clear); MMAC and MPIN are its main keys 1 and 2,
 * loaded under the KLK; SMAC (MAC key) and DK (data key) are loaded under MMAC, SPIN (PIN key) and
 * the log key (data key) under MPIN. MPIN is also written as the PIN key of PED slot (3, 0x3c), so
 * the keys LOAD_KEYS brings are enough for an online PIN entry. The temp key is the clear main key
 * 1 of area 2. The symmetric key that protects the RKL private key sits in the PIN pad's clear
 * data key slot, with a copy in the preferences (the local area) to load it again after a restart.
 * DUKPT initial keys go to groups 1 (PIN), 2 (MAC) and 3 (data).
 * A KCV is the first 3 bytes of the key's check value; a key not loaded has no KCV (null), and
 * no MAC is made without a MAC key (null).
 */
public class CryptoDevice implements BaseCryptoDevice {

    private static final int AREA = 1;
    private static final int MMAC_ID = 1;
    private static final int MPIN_ID = 2;
    /** PED slot (PIN key type 3) holding MPIN, written under the KLK in (2, 0x3d) where the main key load put it. */
    private static final int MPIN_PIN_SLOT = 0x3c;
    private static final int TEMP_AREA = 2;
    private static final int TEMP_ID = 1;
    private static final int DATA_KEY = 2;
    private static final int CLEAR_DATA_KEY = 2;
    /** ANSI X9.19 retail MAC: 8 bytes. */
    private static final int MAC_MODE = 1;
    private static final int KCV_LENGTH = 3;
    private static final int[] DUKPT_GROUPS = {1, 2, 3};
    private static final int DUKPT_PIN_GROUP = 1;
    private static final int PIN_SCREEN_ID = 147;
    private static final int PIN_TIMEOUT_S = 60;
    private static final byte[] PIN_LENGTHS = {4, 5, 6, 7, 8, 9, 10, 11, 12};
    /** Pad keys in the order of the PIN pad layout, 8 bytes each: digits 1-9, cancel, 0, enter, back. */
    private static final String[] LAYOUT_KEYS = {one, two, three, four, five, six, seven, eight, nine,
            cancel, zero, success, back};
    private static final int SHORT_LAYOUT_LENGTH = 96;

    private static final String PREF_SYMMETRIC_KEY = "CRYPTO_SYMMETRIC_KEY";
    private static final String PREF_DUKPT = "CRYPTO_DUKPT_ENABLED";

    private static final int PIN_WAITING = 0;
    private static final int PIN_ENTERED = 1;
    private static final int PIN_FAILED = -1;

    /** Kept by the class, so it outlives a crypto device built again by a later Terminal.init. */
    private static RemoteKeyLoading rkl;

    private final PinpadBinder pinpad;
    private final Preferences preferences;
    private final Context context;

    private volatile PinPadCallback pinPadCallback;
    private volatile HashMap<String, View> pinPadButtons;
    private volatile int pinState = PIN_FAILED;
    private volatile byte[] pinBlock;
    private volatile boolean dukptEntry;
    private int pinDigits;

    public CryptoDevice(PinpadBinder pinpad, Preferences preferences, Context context) {
        this.pinpad = pinpad;
        this.preferences = preferences;
        this.context = context;
    }

    private static CryptoDeviceException error(CryptoDeviceErrors error) {
        return new CryptoDeviceException(error, error.name());
    }

    private static String hex(byte[] data) {
        return ByteUtils.bytesToHexString(data);
    }

    private static byte[] kcv(byte[] checkValue) {
        return checkValue == null ? null : Arrays.copyOf(checkValue, KCV_LENGTH);
    }

    /** Zeros up to whole 8-byte blocks. */
    private static byte[] padToBlock(byte[] data) {
        int length = (data.length + 7) / 8 * 8;
        return length == data.length ? data : Arrays.copyOf(data, length);
    }

    private interface KeyLoad {
        boolean load() throws Exception;
    }

    private static void save(KeyLoad load) throws CryptoDeviceException {
        boolean loaded;
        try {
            loaded = load.load();
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
        }
        if (!loaded) {
            throw error(CryptoDeviceErrors.SAVE_KEY_ERROR);
        }
    }

    @Override
    public int getPinScreenId() {
        return PIN_SCREEN_ID;
    }

    // ---- keys and KCVs ----

    @Override
    public void saveTempKey(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadMainKeyByArea(TEMP_AREA, TEMP_ID, hex(key)));
    }

    @Override
    public byte[] getTempKeyKcv() {
        return kcv(pinpad.getMainKeyKcvBytesByArea(TEMP_AREA, TEMP_ID));
    }

    @Override
    public String getTempKeyKcvStr() {
        return hex(getTempKeyKcv());
    }

    @Override
    public void saveKLK(byte[] key) throws SaveKLKException {
        try {
            save(() -> pinpad.loadProtectKeyByArea(AREA, hex(key)));
        } catch (CryptoDeviceException e) {
            throw new SaveKLKException();
        }
    }

    @Override
    public void saveMMAC(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadMainKeyWithKcvByArea(AREA, MMAC_ID, hex(key), null));
    }

    @Override
    public void saveMPIN(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadMainKeyWithKcvByArea(AREA, MPIN_ID, hex(key), null)
                && pinpad.LoadKey(2, 0x3d, 3, MPIN_PIN_SLOT, key.length, key, 0, new byte[5]));
    }

    @Override
    public void saveSMAC(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadMacKeyByArea(AREA, MMAC_ID, hex(key), null));
    }

    @Override
    public void saveLog(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadTDKeyByArea(AREA, MPIN_ID, hex(key), null));
    }

    @Override
    public void saveDK(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadTDKeyByArea(AREA, MMAC_ID, hex(key), null));
    }

    @Override
    public void saveSPIN(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadPinKeyByArea(AREA, MPIN_ID, hex(key), null));
    }

    @Override
    public byte[] getKLKKcv() {
        return kcv(pinpad.getProtectKeyKcvBytesByArea(AREA));
    }

    @Override
    public String getKLKKcvStr() {
        return hex(getKLKKcv());
    }

    @Override
    public byte[] getMMACKcv() {
        return kcv(pinpad.getMainKeyKcvBytesByArea(AREA, MMAC_ID));
    }

    @Override
    public String getMMACKcvStr() {
        return hex(getMMACKcv());
    }

    @Override
    public byte[] getMPINKcv() {
        return kcv(pinpad.getMainKeyKcvBytesByArea(AREA, MPIN_ID));
    }

    @Override
    public String getMPINKcvStr() {
        return hex(getMPINKcv());
    }

    @Override
    public byte[] getSMACKcv() {
        return kcv(pinpad.getMacKeyKcvBytesByArea(AREA, MMAC_ID));
    }

    @Override
    public String getSMACKcvStr() {
        return hex(getSMACKcv());
    }

    @Override
    public byte[] getLogKcv() {
        return kcv(pinpad.getTDKeyKcvBytesByArea(AREA, MPIN_ID));
    }

    @Override
    public String getLogKcvStr() {
        return hex(getLogKcv());
    }

    // ---- MAC and data encryption ----

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        String mac = calcMACStr(data);
        return mac == null ? null : ByteUtils.hexStringToByteArray(mac);
    }

    /**
     * MAC of the data with SMAC as 16 hex characters.
     */
    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        if (getSMACKcv() == null) {
            return null;
        }
        String mac;
        try {
            mac = pinpad.calcMACByArea(AREA, MMAC_ID, hex(data), MAC_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            mac = null;
        }
        if (mac == null) {
            throw error(CryptoDeviceErrors.MAC_ERROR);
        }
        return mac;
    }

    private byte[] encryptByArea(int mkid, byte[] data) throws CryptoDeviceException {
        String encrypted;
        try {
            encrypted = pinpad.encryptDataByArea(AREA, mkid, DATA_KEY, hex(padToBlock(data)));
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }
        if (encrypted == null) {
            throw error(CryptoDeviceErrors.ENCRYPT_ERROR);
        }
        return ByteUtils.hexStringToByteArray(encrypted);
    }

    private byte[] decryptByArea(int mkid, byte[] data) throws CryptoDeviceException {
        String decrypted;
        try {
            decrypted = pinpad.decryptDataByArea(AREA, mkid, DATA_KEY, hex(data));
        } catch (Exception e) {
            e.printStackTrace();
            decrypted = null;
        }
        if (decrypted == null) {
            throw error(CryptoDeviceErrors.DECRYPT_ERROR);
        }
        return ByteUtils.hexStringToByteArray(decrypted);
    }

    /** Encrypts with the DK. */
    @Override
    public byte[] encryptData(byte[] data) throws CryptoDeviceException {
        return encryptByArea(MMAC_ID, data);
    }

    @Override
    public byte[] encryptLogData(byte[] data) throws CryptoDeviceException {
        return encryptByArea(MPIN_ID, data);
    }

    @Override
    public byte[] decryptLogData(byte[] encryptedData) throws CryptoDeviceException {
        return decryptByArea(MPIN_ID, encryptedData);
    }

    // ---- symmetric key of the RKL private key ----

    @Override
    public void saveSymmetricKey(byte[] key) throws CryptoDeviceException {
        save(() -> pinpad.loadTDKeyWithoutEncrypt(key));
        preferences.saveData(context, PREF_SYMMETRIC_KEY, hex(key));
    }

    /** Zeros pad the data to whole blocks; they stay on the decrypted data. */
    @Override
    public byte[] encryptDataBySymmetricKey(byte[] data) throws CryptoDeviceException {
        try {
            return ByteUtils.hexStringToByteArray(pinpad.encryptData(CLEAR_DATA_KEY, hex(padToBlock(data))));
        } catch (Exception e) {
            e.printStackTrace();
            throw error(CryptoDeviceErrors.ENCRYPT_ERROR);
        }
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] encryptedData) throws CryptoDeviceException {
        try {
            return ByteUtils.hexStringToByteArray(pinpad.decryptData(CLEAR_DATA_KEY, hex(encryptedData)));
        } catch (Exception e) {
            e.printStackTrace();
            throw error(CryptoDeviceErrors.DECRYPT_ERROR);
        }
    }

    /** Loads the symmetric key again from the preferences, then decrypts with it. */
    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] encryptedData) throws CryptoDeviceException {
        String key = preferences.getData(context, PREF_SYMMETRIC_KEY);
        if (key == null || key.isEmpty()) {
            throw error(CryptoDeviceErrors.DECRYPT_ERROR);
        }
        try {
            save(() -> pinpad.loadTDKeyWithoutEncrypt(ByteUtils.hexStringToByteArray(key)));
        } catch (CryptoDeviceException e) {
            throw error(CryptoDeviceErrors.DECRYPT_ERROR);
        }
        return decryptDataBySymmetricKey(encryptedData);
    }

    // ---- RKL ----

    @Override
    public void setRKL(RemoteKeyLoading remoteKeyLoading) {
        rkl = remoteKeyLoading;
    }

    @Override
    public RemoteKeyLoading getRKL() {
        return rkl;
    }

    // ---- DUKPT ----

    @Override
    public boolean isEnableDUKPT() {
        return Boolean.parseBoolean(preferences.getData(context, PREF_DUKPT));
    }

    /**
     * Each value is an initial key (16 bytes), its KSN (10 bytes) and optionally its check value;
     * the PIN, MAC and data keys go to DUKPT groups 1, 2 and 3. DUKPT is on once all three are
     * loaded.
     */
    @Override
    public void saveTIK(byte[] tikKcvPinKey, byte[] tikKcvMacKey, byte[] tikKcvDataEncryptionKey) throws CryptoDeviceException {
        byte[][] tiks = {tikKcvPinKey, tikKcvMacKey, tikKcvDataEncryptionKey};
        for (int i = 0; i < tiks.length; i++) {
            byte[] tik = tiks[i];
            int group = DUKPT_GROUPS[i];
            save(() -> pinpad.loadDukptTIK(group, Arrays.copyOf(tik, 16), Arrays.copyOfRange(tik, 16, 26),
                    tik.length > 26 ? Arrays.copyOfRange(tik, 26, tik.length) : null));
        }
        preferences.saveData(context, PREF_DUKPT, String.valueOf(true));
    }

    /** The KSN the next PIN block is made with. */
    @Override
    public byte[] getKSN() throws CryptoDeviceException {
        PosByteArray ksn = new PosByteArray();
        if (pinpad.getKsnForNextTime(DUKPT_PIN_GROUP, ksn) != 0 || ksn.buffer == null) {
            throw error(CryptoDeviceErrors.KSN_ERROR);
        }
        return Arrays.copyOf(ksn.buffer, ksn.len);
    }

    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return hex(getKSN());
    }

    // ---- PIN pad and online PIN ----

    @Override
    public void setPinPadCallback(PinPadCallback pinPadCallback) {
        this.pinPadCallback = pinPadCallback;
    }

    /**
     * The buttons of the PIN screen, by key name, laid out. Their places on screen go to the PIN
     * pad when given and again when the pad is shown; null forgets them.
     */
    @Override
    public void setPinPadUIButtons(HashMap<String, View> pinPadButtons) {
        this.pinPadButtons = pinPadButtons;
        applyPinPadLayout();
    }

    /** Each key as left, top, right, bottom on screen, 2 bytes each, big-endian. */
    private void applyPinPadLayout() {
        HashMap<String, View> buttons = pinPadButtons;
        if (buttons == null) {
            return;
        }
        byte[] layout = new byte[LAYOUT_KEYS.length * 8];
        for (int i = 0; i < LAYOUT_KEYS.length; i++) {
            View button = buttons.get(LAYOUT_KEYS[i]);
            if (button == null) {
                continue;
            }
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            int[] bounds = {at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()};
            for (int j = 0; j < bounds.length; j++) {
                layout[i * 8 + j * 2] = (byte) (bounds[j] >> 8);
                layout[i * 8 + j * 2 + 1] = (byte) bounds[j];
            }
        }
        try {
            pinpad.setPinpadLayout(layout);
        } catch (Exception e) {
            // A 12-key pad takes the layout without the back key.
            try {
                pinpad.setPinpadLayout(Arrays.copyOf(layout, SHORT_LAYOUT_LENGTH));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private final OnPinInputListener pinInputListener = new OnPinInputListener() {
        /** keyCode: the number of digits entered so far. */
        @Override
        public void onInput(int keyCode, int len) {
            PinPadCallback callback = pinPadCallback;
            if (callback != null) {
                if (keyCode == 0) {
                    callback.onClearPressed();
                } else if (keyCode < pinDigits) {
                    callback.onBackPressed();
                } else {
                    callback.onNumPressed();
                }
            }
            pinDigits = keyCode;
        }

        /** The PIN block as hex text, or with DUKPT the block followed by its KSN. */
        @Override
        public void onConfirm(byte[] block, boolean isNonePin) {
            if (block == null || block.length == 0) {
                pinState = PIN_FAILED;
                return;
            }
            try {
                pinBlock = dukptEntry ? Arrays.copyOf(block, 8)
                        : ByteUtils.hexStringToByteArray(new String(block, StandardCharsets.US_ASCII));
            } catch (IllegalArgumentException e) {
                pinState = PIN_FAILED;
                return;
            }
            if (dukptEntry) {
                // The next entry uses the next key; the KSN read before this entry stays its block's.
                pinpad.IncreaseKsn(DUKPT_PIN_GROUP);
            }
            PinPadCallback callback = pinPadCallback;
            if (callback != null) {
                callback.onOkPressed();
            }
            pinState = PIN_ENTERED;
        }

        @Override
        public void onCancel() {
            pinState = PIN_FAILED;
            PinPadCallback callback = pinPadCallback;
            if (callback != null) {
                callback.onCancelPressed();
            }
        }

        @Override
        public void onError(int errorCode) {
            pinState = PIN_FAILED;
        }

        @Override
        public void onPinpadShow(byte[] keys) {
            applyPinPadLayout();
        }
    };

    /**
     * Starts an online PIN entry for the card: the block is made under SPIN when one is loaded,
     * else under MPIN, or with DUKPT under the PIN key of the next KSN. Returns 0 once the PIN pad
     * waits for the PIN.
     */
    @Override
    public int startOnlinePinEntry(String cardHolderAccountNumber, byte[] arqc) throws CryptoDeviceException {
        pinBlock = null;
        pinDigits = 0;
        dukptEntry = isEnableDUKPT();
        pinState = PIN_WAITING;
        try {
            pinpad.setOnPinInputListener(pinInputListener);
            if (dukptEntry) {
                pinpad.inputOnlinePinDukpt(DUKPT_PIN_GROUP, 0, PIN_TIMEOUT_S, cardHolderAccountNumber, PIN_LENGTHS);
            } else if (pinpad.KeyExists(AREA, MPIN_ID, 3)) {
                pinpad.inputOnlinePinByArea(AREA, MPIN_ID, PIN_TIMEOUT_S * 1000, cardHolderAccountNumber, PIN_LENGTHS);
            } else {
                pinpad.inputOnlinePin(cardHolderAccountNumber, PIN_LENGTHS, MPIN_PIN_SLOT);
            }
        } catch (Exception e) {
            e.printStackTrace();
            pinState = PIN_FAILED;
            throw error(CryptoDeviceErrors.PIN_ENTRY_ERROR);
        }
        return 0;
    }

    /**
     * Once the PIN is entered, copies the PIN block into the given buffer and returns its length;
     * 0 while the entry goes on, -1 when it ended without a PIN (cancelled, timed out, failed).
     */
    @Override
    public int onlinePinEntered(byte[] startPinPadData) {
        if (pinState != PIN_ENTERED) {
            return pinState;
        }
        byte[] block = pinBlock;
        if (startPinPadData != null) {
            System.arraycopy(block, 0, startPinPadData, 0, Math.min(block.length, startPinPadData.length));
        }
        return block.length;
    }

    @Override
    public void stopOnlinePinEntry() {
        pinpad.ClosePinpad();
    }
}
