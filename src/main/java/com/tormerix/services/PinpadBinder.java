/*
 * Runs a PIN pad service over a secure key device, reached through SpFunctions and
 * PosSecurityManager, while KeyTools files keep a copy of keys by area and mkid. Area-based
 * operations reload the needed key chain from those files into fixed device slots before they use
 * it, and the area key loaders write the device first and persist only after that write succeeds.
 * PIN entry methods build a PAN block, register PinEventListener and return at once. Results
 * arrive later in that listener, which reports to the EMV core and forwards to the
 * OnPinInputListener; its shared state ties entry, keyboard-show and layout calls together.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;

/**
 * pinpad服务类
 * 加解密、访问密码键盘等相关服务
 */
public class PinpadBinder extends BaseService {
    private static final String TAG = "AIDLPinpad";
    /**
     * Receives every PIN pad event that PinEventListener forwards: digits, the key layout,
     * confirm, cancel and errors. It stays null until setOnPinInputListener runs. Each call into
     * it sits inside a try/catch, so events that arrive while it is still null are silently lost
     * rather than crashing the service.
     */
    private OnPinInputListener pinpad_listener = null;
    /**
     * Device wrapper used for most key writes, DES/SM4 cipher calls, MAC calls and KCV queries.
     * The constructor sets its interval time before anything else touches it. A few methods create
     * their own SpFunctions instead of using this one.
     */
    private SpFunctions spdev = new SpFunctions();
    /**
     * Security manager used for PIN entry, KCV reads, DUKPT, SM2/SM3 calls and listener
     * registration. PIN flows register pinEventListener on it before starting entry; onError and
     * onPedPinBlockRet unregister it.
     */
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    /**
     * Shared transaction data: setPinpadLayout reads spVersion from it and the PIN flows log the
     * current transaction's card number from it.
     */
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    /**
     * One listener instance is reused across all PIN entries; registration and unregistration
     * always pass this same object, so it must not be replaced while an entry is running.
     */
    private PinEventListener pinEventListener = new PinEventListener();
    /**
     * Pad mode, 0 for fixed digit order and 1 for the device's random order. It starts from
     * GlobalTransData so the choice survives new instances; onKeyboardShow and setPinpadLayout
     * both branch on it.
     */
    private int keyBoardMode = MODE_RANDOM;
    /**
     * Copy of the device's own key order, captured by onKeyboardShow in fixed mode.
     * setPinpadLayout needs it in fixed mode to move each key's coordinates, so a fixed-mode
     * layout call has to come after a keyboard-show event.
     */
    private byte[] randomKeys = null;
    public static final int MODE_FIXED = 0x00;
    public static final int MODE_RANDOM = 0x01;
    /**
     * Created and registered only when inputOnlinePinByArea hands PIN entry to the system pinpad
     * service; it carries pinpad_listener so that service's results still reach the caller.
     */
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    /**
     * Sent as the "beep" extra to the system pinpad service only; the local key beeps from
     * PinBeepStart do not read it.
     */
    private boolean beep = true;
    /**
     * Number of keys the device reported in the last onKeyboardShow, 0 before any show event.
     * setPinpadLayout uses 12 to require a 96-byte layout and 13 to allow 104 bytes;
     * inputOnlinePin(String, byte[]) resets it to 0.
     */
    private int SpButtonNum = 0;
    /**
     * Makes onKeyboardShow act once per PIN entry: the first show sets it true, and each entry
     * method resets it to false before starting.
     */
    private boolean ListenerLock = false;
    /**
     * Tells onPedPinBlockRet how to treat the returned block. False means the first byte is a
     * length followed by BCD digits that are turned into a string; true, set only by
     * inputOnlinePinDukpt, passes the block on unchanged.
     */
    private boolean isDukptKey = false;
    /**
     * Registered in the constructor for hardware sensor broadcasts; its onReceive handles state 1.
     */
    private sensorBroadcastReceiver  receiver = null;
    /**
     * Starts false, so LoadKeySM4 passes 0x20 as the fifth PedWriteKey argument; when true it
     * passes 0 like LoadKey does.
     */
    private boolean ifDebufSN = false;


    /**
     * 0x83, 0x86 and 0x87 equal 131, 134 and 135, the same source values that
     * PinEventListener.onError compares against.
     */
    public static final int ONLINE_PIN = 0x83;
    public static final int OFFLINE_PIN = 0x86;
    public static final int OFFLINE_EN_PIN = 0x87;

    /**
     * Transformation string handed to Cipher.getInstance by encryptByRSA and decryptByRSA.
     * setRsaAlgPaddingMode replaces it for all later RSA calls on this instance.
     */
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE_ALGORITHM     = "SHA256withRSA";
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    /**
     * Integer division makes this 10, not 10.67.
     */
    private int MAXROWS = 64 / 6;
    /**
     * Sets up the device wrapper, the pad mode and the sensor receiver. Creation of the encryption
     * file may fail without stopping construction: the failure is only logged. The sensor receiver
     * is registered on the given context, so the context must outlive this object's use.
     */
    public PinpadBinder(@NonNull Context context) {

        androidContext = context;
        spdev.PedSetIntervaltime(10);
        LogUtil.si(PinpadBinder.class, "获取PinpadBinder");
        LogUtil.si(PinpadBinder.class, "Get the PinpadBinder");
        // Reads the mode that setPinpadMode stored globally, so a new instance starts in the same
        // pad mode as the last one.
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
        try {//创建文件
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(PinpadBinder.class, "创建Enc文件失败 " + e.getMessage());
            LogUtil.si(PinpadBinder.class, "Failed to create Enc file " + e.getMessage());
        }
        //注册传感器广播
        receiver = new sensorBroadcastReceiver();
        // The receiver reacts to this hardware sensor action; its handler checks the "state" extra
        // before acting.
        IntentFilter sensorIntentFilter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        androidContext.registerReceiver(receiver, sensorIntentFilter);
        // Prepares the beep player that PinBeepStart later triggers on key presses, cancel and
        // confirm.
        PinpadBeepManager.getInstance().InitRadio();

    }
    // Rebuilds the key image in outByte by moving 8-byte blocks of srcrData to the positions given by the random digit layout
    private void switchFixToRandomBytes(byte[] outByte, byte[] srcrData, byte[] random) {
        LogUtil.si(PinpadBinder.class, "switchFixToRandomBytes");
        LogUtil.si(PinpadBinder.class, "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
        // The whole buffer is copied first so blocks that are not digit keys (indexes 9, 11 and,
        // in a 104-byte layout, 12) keep the caller's coordinates unchanged.
        System.arraycopy(srcrData, 0, outByte, 0, srcrData.length);
        LogUtil.si(PinpadBinder.class, "step1>>>" + BCDHelper.hex2DebugHexString(outByte, outByte.length));
        for (int i = 0; i < random.length; i++) {
            // Indexes 0 to 8 and 10 are the digit keys, the same positions onKeyboardShow fills
            // with '1' to '9' and '0'; everything else is skipped.
            if (i == 9) continue;
            if (i > 10) continue;
            LogUtil.si(PinpadBinder.class, "i = " + i + " random[i] = " + random[i]);
            int pos = 0;
            // Finds where the caller drew the digit the device shows at position i. Example:
            // random[0] = '5' gives pos (5 - 1) * 8 = 32, so outByte[0..7] takes srcrData[32..39];
            // a '0' maps to block 10, byte 80.
            if (random[i] - '0' != 0)
                pos = (random[i] - '0' - 1) * 8;
            else
                pos = 80;

            LogUtil.si(PinpadBinder.class, "pos = " + (random[i] - '0' - 1) * 8);
            System.arraycopy(srcrData, pos, outByte, i * 8, 8);
        }
    }
    // Describes key material for logging without revealing its value
    private static String describeKey(String key) {
        return key == null ? "null" : "(" + key.length() + " digits)";
    }

    /**
     * 计算密钥索引
     */
    private int getKeyIndex(int area, int keyType, int mkid) throws Exception {
        // Area and mkid ranges are checked here too, so every caller that builds an index through
        // this method gets the same 1-60 and 1-1000 limits.
        LogUtil.si(PinpadBinder.class, "getKeyIndex");
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        int keyid = 0;
        // Type 1 keys are stored by area alone; other types get 1000 slots per area. Example: area
        // 3, mkid 25 gives (3 - 1) * 1000 + 25 = 2025; area 1, mkid 1000 gives 1000 and area 2,
        // mkid 1 gives 1001, so areas never overlap.
        if (keyType == 1) {
            keyid = area;
        } else {
            keyid = (area - 1) * 1000 + mkid;
        }
        LogUtil.si(PinpadBinder.class, "keyid:" + keyid);
        return keyid;
    }
    /**
     * Takes the characters' byte codes from getBytes() without parsing hex, so the MAC covers the
     * text itself; getEncryptedUniqueCode passes device SN plus card number this way.
     */
    private byte[] macSM4(String data) throws Exception {
        LogUtil.si(PinpadBinder.class, "唯一标识计算数据 " + data);
        LogUtil.si(PinpadBinder.class, "Unique identification of calculated data  "+data);
        byte[] M = data.getBytes();
        return macSM4(M);
    }

    // XORs the 16-byte blocks of M together, then runs the result through the SN key twice
    private byte[] macSM4(byte[] M) throws Exception {
        LogUtil.si(PinpadBinder.class, "唯一标识计算数据bytes " + BCDHelper.bcdToString(M, 0, M.length));
        LogUtil.si(PinpadBinder.class, "The unique identification of the calculated data bytes  "+ BCDHelper.bcdToString(M, 0, M.length));

        int offset = 0;
        byte[] m0 = null;

        // Rounds up to whole 16-byte blocks; the last block is zero-padded. Example: 20 bytes give
        // loop = 2, and the second block holds bytes 16 to 19 followed by 12 zero bytes.
        int loop = (M.length + 15) / 16;
        for (int i = 0; i < loop; i++) {
            byte[] tempm = new byte[16];
            if (i == (loop - 1)) {
                System.arraycopy(M, offset, tempm, 0, M.length - offset);
            } else {
                System.arraycopy(M, offset, tempm, 0, 16);
                offset += 16;
            }

            if (i == 0) {
                m0 = tempm;
            } else {
                m0 = PSAM.XOR(m0, tempm);
            }
        }
        String TM_E = PSAM.bytes2HexString(m0);
        LogUtil.si(PinpadBinder.class, "TM2--edate:" + TM_E);
        // The 16-byte XOR result becomes 32 hex characters, and their ASCII codes form the 32-byte
        // TM_2 that the next two steps split in half.
        byte[] TM_2 = PSAM.bytes2HexString(PSAM.subByte(m0, 0, 16)).getBytes();
        LogUtil.si(PinpadBinder.class, "TM2:" + PSAM.bytes2HexString(TM_2));
        // Re-encoding the first 16 ASCII bytes as hex lets encryptDataBySnKey parse them back to
        // exactly those 16 bytes before encryption.
        String TM_3 = PSAM.bytes2HexString(PSAM.subByte(TM_2, 0, 16));
        LogUtil.si(PinpadBinder.class, "TM3:" + TM_3);
        String TM_4 = encryptDataBySnKey(TM_3);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + TM_4);
        byte[] TM_4b = PSAM.hexString2Bytes(TM_4);
        LogUtil.si(PinpadBinder.class, "TM4:" + PSAM.bytes2HexString(TM_4b));
        // Second half of TM_2 is XORed with the first ciphertext and encrypted again with the same
        // key, chaining the two halves.
        String TM_5 = encryptDataBySnKey(PSAM.bytes2HexString(PSAM.XOR(TM_4b, PSAM.subByte(TM_2, 16, 32))));
        LogUtil.si(PinpadBinder.class, "TM5:" + TM_5);
        // The result is the first 8 characters of the hex ciphertext string, as ASCII bytes, not 8
        // bytes of ciphertext.
        return PSAM.subByte(TM_5.getBytes(),0,8);

    }

    /**
     * 传感器广播监听器
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        /**
         * State 1 clears key material: when an SN key is stored, the device is told through
         * PedSetWriteKeyResult(1, 0) after the SDK version check, then all persisted key files are
         * deleted. Both steps share one try, so an exception from the version check or the device
         * call also skips the file deletion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(sensorBroadcastReceiver.class, "进入sensorBroadcastReceiver");
            LogUtil.si(sensorBroadcastReceiver.class, "Enter the sensorBroadcastReceiver");
            // A missing extra yields -1, which matches no branch, so the broadcast is ignored.
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {//antitheft
                try {
                    if (KeyTools.GetKeyString(1, 16) != null) {
                        validateSdkVersion("2.1.26_20170608");
                        mPosSecManager.PedSetWriteKeyResult(1,0);
                    }
                    KeyTools.deleteAllPersistFiles();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Reloads an area's TLK from its key file into type 2, slot 61, where TMK loads that use the
     * "havetlk" form expect it. Area 0 returns false before validation; an area with no stored TLK
     * also returns false; the device result decides otherwise. The stored value is read with index
     * = area, matching getKeyIndex's type-1 rule.
     */
    private boolean LoadTlkOfArea(int area) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTlkOfArea [area] = " + area);
        if(area==0)
            return false;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        String TLK = KeyTools.GetKeyString(area, 1);
        LogUtil.si(PinpadBinder.class, area + "区域TLK = " + describeKey(TLK));
        LogUtil.si(PinpadBinder.class, area + "Regional TLK = " + describeKey(TLK));
        boolean ret = false;
        if (TLK == null) {
            return ret;
        }
        // The stored hex string is turned into BCD bytes; its length, not a fixed size, tells the
        // device how long the key is.
        byte[] keybuf = BCDHelper.stringToBcd(TLK, TLK.length());
        boolean result = LoadKey(0, 0, 2, 61, keybuf.length, keybuf, 0, new byte[5]);
        if (result) {
            ret = true;
        }
        return ret;
    }

    /**
     * SM4 form of LoadTlkOfArea, writing through LoadKeySM4 into the same slot 61. There is no
     * area-0 shortcut here, so 0 goes to validateMinNumber instead of returning false.
     */
    private boolean LoadTlkSM4OfArea(int area) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTlkOfArea [area] = " + area);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        String TLK = KeyTools.GetKeyString(area, 1);
        LogUtil.si(PinpadBinder.class, area + "区域TLK = " + describeKey(TLK));
        LogUtil.si(PinpadBinder.class, area + "Regional TLK = " + describeKey(TLK));
        boolean ret = false;
        if (TLK == null) {
            return ret;
        }
        byte[] keybuf = BCDHelper.stringToBcd(TLK, TLK.length());
        boolean result = LoadKeySM4(0, 0, 2, 61, keybuf.length, keybuf, 0, new byte[5]);
        if (result) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reloads an area's TMK into type 2, slot 62, choosing the load from the stored text. Plain
     * hex loads with source 0/0. A value starting "havetlk" first reloads the TLK, then loads the
     * middle part with source type 2 slot 61, using mode 1 and the third part as check value when
     * there are three parts. Null storage or another part count returns false.
     */
    private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTmkOfArea [area] = " + area +" [mkid] = " + mkid);
        if(area == 0)
            return false;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        // Area and mkid form the file index through getKeyIndex, so this reads the same slot that
        // loadMainKeyByArea or loadMainKeyWithKcvByArea saved.
        String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        LogUtil.si(PinpadBinder.class, area + "区域TMK = " + describeKey(TMK));
        LogUtil.si(PinpadBinder.class, area + "Regional TMK = " + describeKey(TMK));
        boolean ret = false;
        if (TMK == null) {
            return ret;
        }
        if(TMK.startsWith("havetlk")){
            // The boolean from this TLK reload is not checked; only the LoadKey result below
            // decides the outcome.
            LoadTlkOfArea(area);
            // Example: "havetlk&<key>&<kcv>" splits into 3 parts and "havetlk&<key>" into 2, the
            // two shapes that loadMainKeyWithKcvByArea saves.
            String tmklist[] = TMK.split("&");
            LogUtil.si(PinpadBinder.class, "tmklist.length = " + tmklist.length);
            LogUtil.si(PinpadBinder.class, "tmklist.toString = " + tmklist.toString());
            if(tmklist.length == 3) {
                LogUtil.si(PinpadBinder.class, "tmklist[0] = " + tmklist[0]);
                LogUtil.si(PinpadBinder.class, "tmklist[1] = " + describeKey(tmklist[1]));
                LogUtil.si(PinpadBinder.class, "tmklist[2] = " + tmklist[2]);
                byte[] keybuf = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                byte[] check = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
                ret = LoadKey(2, 61, 2, 62, keybuf.length, keybuf, 1, check);
                if (ret) {
                    return true;
                }
            }else if(tmklist.length == 2){
                LogUtil.si(PinpadBinder.class, "tmklist[0] = " + tmklist[0]);
                LogUtil.si(PinpadBinder.class, "tmklist[1] = " + describeKey(tmklist[1]));
                byte[] keybuf = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                ret = LoadKey(2, 61, 2, 62, keybuf.length, keybuf, 0, new byte[5]);
                if (ret) {
                    return true;
                }
            }else{
                return false;
            }
        }else {
            byte[] keybuf = BCDHelper.stringToBcd(TMK, TMK.length());
            boolean result = LoadKey(0, 0, 2, 62, keybuf.length, keybuf, 0, new byte[5]);
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * SM4 form of LoadTmkOfArea with the same three storage shapes, using LoadTlkSM4OfArea and
     * LoadKeySM4. Area 0 is not short-cut, so it reaches validateMinNumber.
     */
    private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTmkSM4OfArea [area] = " + area +" [mkid] = " + mkid);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        LogUtil.si(PinpadBinder.class, area + "区域TMK = " + describeKey(TMK));
        LogUtil.si(PinpadBinder.class, area + "Regional TMK = " + describeKey(TMK));
        boolean ret = false;
        if (TMK == null) {
            return ret;
        }
        if(TMK.startsWith("havetlk")){
            LoadTlkSM4OfArea(area);
            String tmklist[] = TMK.split("&");
            LogUtil.si(PinpadBinder.class, "tmklist.length = " + tmklist.length);
            LogUtil.si(PinpadBinder.class, "tmklist.toString = " + tmklist.toString());
            if(tmklist.length == 3) {
                LogUtil.si(PinpadBinder.class, "tmklist[0] = " + tmklist[0]);
                LogUtil.si(PinpadBinder.class, "tmklist[1] = " + describeKey(tmklist[1]));
                LogUtil.si(PinpadBinder.class, "tmklist[2] = " + tmklist[2]);
                byte[] keybuf = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                byte[] check = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
                ret = LoadKeySM4(2, 61, 2, 62, keybuf.length, keybuf, 1, check);
                if (ret) {
                    return true;
                }
            }else if(tmklist.length == 2){
                LogUtil.si(PinpadBinder.class, "tmklist[0] = " + tmklist[0]);
                LogUtil.si(PinpadBinder.class, "tmklist[1] = " + describeKey(tmklist[1]));
                byte[] keybuf = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                ret = LoadKeySM4(2, 61, 2, 62, keybuf.length, keybuf, 0, new byte[5]);
                if (ret) {
                    return true;
                }
            }else{
                return false;
            }
        }else {
            byte[] keybuf = BCDHelper.stringToBcd(TMK, TMK.length());
            boolean result = LoadKeySM4(0, 0, 2, 62, keybuf.length, keybuf, 0, new byte[5]);
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the TMK, then writes the stored TAK under source type 2, slot 62 twice: into type 5,
     * slot 63 and into type 4, slot 62. Only the second write's result is returned. Area 0 gives
     * false, a TMK that cannot be loaded throws, so callers see false, an exception or true.
     */
    private boolean LoadTakOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTakOfArea [area] = " + area +" [mkid] = " + mkid);
        if(area == 0)
            return false;
        boolean ret = LoadTmkOfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
            byte[] keybuf = BCDHelper.stringToBcd(TAK, TAK.length());
            LogUtil.si(PinpadBinder.class, "TAK = " + describeKey(TAK));
            // The result of this type 5, slot 63 write is ignored; the method's return comes from
            // the type 4 write that follows.
            LoadKey(2, 62, 5, 63, keybuf.length, keybuf, 0, new byte[5]);

            ret = LoadKey(2, 62, 4, 62, keybuf.length, keybuf, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
        } else {
            throw new Exception("Failed to load TMK");
        }

        return false;
    }

    /**
     * SM4 counterpart of LoadTakOfArea; it has no area-0 shortcut and throws when the TMK cannot
     * be loaded.
     */
    private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTakOfArea [area] = " + area +" [mkid] = " + mkid);
        boolean ret = LoadTmkSM4OfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
            byte[] keybuf = BCDHelper.stringToBcd(TAK, TAK.length());
            LogUtil.si(PinpadBinder.class, "TAK = " + describeKey(TAK));
            LoadKeySM4(2, 62, 5, 63, keybuf.length, keybuf, 0, new byte[5]);

            ret = LoadKeySM4(2, 62, 4, 62, keybuf.length, keybuf, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
        } else {
            throw new Exception("Failed to load TMK");
        }

        return false;
    }

    /**
     * Same chain as LoadTakOfArea for the TPK (type 3 in the key files and on the device). A TMK
     * failure also reports -13 as the EMV online PIN result before throwing, so a waiting EMV flow
     * is not left without a result.
     */
    private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTpkOfArea [area] = " + area +" [mkid] = " + mkid);
        if(area == 0)
            return false;
        boolean ret = LoadTmkOfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);

            byte[] keybuf = BCDHelper.stringToBcd(TPK, TPK.length());
            LogUtil.si(PinpadBinder.class, "TPK = " + describeKey(TPK));
            LoadKey(2, 62, 5, 63, keybuf.length, keybuf, 0, new byte[5]);

            // This type 3, slot 62 write is the one the PIN-block calls later use with key index
            // 62.
            ret = LoadKey(2, 62, 3, 62, keybuf.length, keybuf, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
        } else {
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Failed to load TMK");
        }

        return false;
    }

    /**
     * SM4 TPK chain; unlike LoadTpkOfArea it throws on TMK failure without reporting -13 to the
     * EMV core.
     */
    private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {

        LogUtil.si(PinpadBinder.class, "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
        if (LoadTmkSM4OfArea(area, mkid)) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String tpk = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
            byte tpkValue[] = BCDHelper.stringToBcd(tpk, tpk.length());
            LogUtil.si(PinpadBinder.class, "TPK = ******");
            LoadKeySM4(2, 62, 5, 63, tpkValue.length, tpkValue, 0, new byte[5]);
            boolean ret = LoadKeySM4(2, 62, 3, 62, tpkValue.length, tpkValue, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
            return false;
        }
        throw new Exception("Failed to load TMK");
    }

    /**
     * TEK chain (type 6): reloads the TMK, then writes the TEK into type 5, slot 63 and type 6,
     * slot 62, returning the second write's result. Area 0 gives false; TMK failure throws.
     */
    private boolean LoadTekOfArea(int area, int mkid) throws Exception {

        LogUtil.si(PinpadBinder.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
        if (area == 0) {
            return false;
        }
        if (LoadTmkOfArea(area, mkid)) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
            byte tekvalue[] = BCDHelper.stringToBcd(tek, tek.length());
            LogUtil.si(PinpadBinder.class, "TEK = ******");
            LoadKey(2, 62, 5, 63, tekvalue.length, tekvalue, 0, new byte[5]);
            boolean ret = LoadKey(2, 62, 6, 62, tekvalue.length, tekvalue, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
            return false;
        } else {
            throw new Exception("Failed to load TMK");
        }
    }

    /**
     * SM4 TEK chain with the same slots as LoadTekOfArea and no area-0 shortcut.
     */
    private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {

        LogUtil.si(PinpadBinder.class, "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
        if (LoadTmkSM4OfArea(area, mkid)) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
            byte tekvalue[] = BCDHelper.stringToBcd(tek, tek.length());
            LogUtil.si(PinpadBinder.class, "TEK = ******");
            LoadKeySM4(2, 62, 5, 63, tekvalue.length, tekvalue, 0, new byte[5]);
            boolean ret = LoadKeySM4(2, 62, 6, 62, tekvalue.length, tekvalue, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
            return false;
        } else {
            throw new Exception("Failed to load TMK");
        }
    }

    /**
     * Writes a plaintext TLK straight to device index 61, then persists it under index mkid, type
     * 1, reports the write result and creates the upload file before broadcasting. Callers pass
     * the area as mkid, which matches the index LoadTlkOfArea reads back. Nothing is persisted
     * when the device write fails.
     */
    private boolean loadTlk(int mkid, @NonNull String key) throws Exception {

        LogUtil.si(PinpadBinder.class, "loadTlk");
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] keyByte = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(PinpadBinder.class, "AIDLtlk索引为:" + mkid);
        LogUtil.si(PinpadBinder.class, "AIDLtlk index is:" + mkid);
        LogUtil.si(PinpadBinder.class, "AIDLtlk为:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlk is:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlkbyte为:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlkbyte is:******");
        int ret;
        // A non-zero device code reports result 2 and returns false; exceptions from the report
        // call are swallowed so they cannot mask the failure.
        if ((ret = spdev.PedWriteTMK(keyByte, 61, keyByte.length)) != 0) {
            LogUtil.si(PinpadBinder.class, "载入主密钥失败 " + ret);
            LogUtil.si(PinpadBinder.class, "Failed to load the main key " + ret);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception exception) {
            }
            return false;
        }
        // Persisting only after the device accepted the key keeps the key file from naming a key
        // the device does not hold.
        KeyTools.SaveKey(mkid, 1, key);
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception exception1) {
        }
        KeyTools.SaveUploadKeyFile(3, 1, mkid, 0, key, 1);
        sTlk();
        return true;
    }

    /**
     * SM4 form of loadTlk using PedWriteTMKSM4; the upload file is written with 2 instead of 1 as
     * its last argument.
     */
    private boolean loadTlkSM4(int mkid, @NonNull String key) throws Exception {

        LogUtil.si(PinpadBinder.class, "loadTlkSM4");
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] keyByte = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(PinpadBinder.class, "AIDLtlk索引为:" + mkid);
        LogUtil.si(PinpadBinder.class, "AIDLtlk index is:" + mkid);
        LogUtil.si(PinpadBinder.class, "AIDLtlk为:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlk is:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlkbyte为:******");
        LogUtil.si(PinpadBinder.class, "AIDLtlkbyte is:******");
        int ret;
        if ((ret = spdev.PedWriteTMKSM4(keyByte, 61, keyByte.length)) != 0) {
            LogUtil.si(PinpadBinder.class, "载入主密钥失败 " + ret);
            LogUtil.si(PinpadBinder.class, "Failed to load the main key " + ret);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception exception) {
            }
            return false;
        }
        KeyTools.SaveKey(mkid, 1, key);
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception ignored) {
        }
        KeyTools.SaveUploadKeyFile(3, 1, mkid, 0, key, 2);
        sTlk();
        return true;
    }

    /**
     * Broadcasts the upload action after a successful load, following the SaveUploadKeyFile call
     * in each caller.
     */
    private void sTlk() {
        LogUtil.si(PinpadBinder.class, "sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

    /**
     * Reads the SN key from file index 1, type 16, and writes it with SM4 into type 6, slot 64. A
     * missing key fails validateNull. On success the device is told through
     * PedSetWriteKeyResult(1, 0) behind an SDK version check; any exception there is ignored and
     * true is still returned.
     */
    private boolean loadSnk() throws Exception {

        LogUtil.si(PinpadBinder.class, "loadSnk");
        String key = KeyTools.GetKeyString(1, 16);
        validateNull(key, "key");
        byte[] keyByte = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(PinpadBinder.class, "AIDLsnk为:******");
        LogUtil.si(PinpadBinder.class, "AIDLsnk is:******");
        LogUtil.si(PinpadBinder.class, "AIDLsnkbyte为:******");
        LogUtil.si(PinpadBinder.class, "AIDLsnkbyte is:******");
        if (LoadKeySM4(0, 0, 6, 64, keyByte.length,
                keyByte, 0, new byte[5])) {
            LogUtil.si(PinpadBinder.class, "序列号密钥载入成功！");
            LogUtil.si(PinpadBinder.class, "Serial number key loaded successfully!");
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
            return true;
        } else {
            LogUtil.se(PinpadBinder.class, "序列号密钥载入失败！");
            LogUtil.se(PinpadBinder.class, "Serial number key load failed!");
            return false;
        }
    }

    /**
     * 输入BDK和KSN，以三重DES算法生成IPEK
     *
     * @param bdk byte[]
     * @param ksn byte[]
     */
    private byte[] DukptBDK2IPEK(@NonNull byte[] bdk, @NonNull byte[] ksn) throws Exception {

        // Builds a 16-byte key from BDK and KSN. The first 8 KSN bytes are ANDed with the mask
        // into a 16-byte buffer whose last 8 bytes stay zero. The left half comes from encrypting
        // that buffer under bdk, the right half under bdk XOR the key mask. A device failure or an
        // output under 8 bytes returns null; bad lengths throw.
        byte[] keymask = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000");
        byte[] ksnmask = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
        byte[] iv = BCDHelper.StrToBCD("0000000000000000");
        PosByteArray encryptData = new PosByteArray();
        PosByteArray encryptData2 = new PosByteArray();
        byte[] ipek = new byte[16];
        if (ksn.length >= 8) {
            if (bdk.length == 8 || bdk.length == 16) {
                byte[] tempKsn = new byte[16];
                for (int i = 0; i < 8; i++) {
                    // The mask keeps the first seven bytes and only the top three bits of the
                    // eighth. Example: an eighth KSN byte of 0x3F becomes 0x3F & 0xE0 = 0x20.
                    tempKsn[i] = (byte) (ksn[i] & ksnmask[i]);
                }
                LogUtil.si(PinpadBinder.class, "tempKsn:" + BCDHelper.bcdToString(tempKsn, 0, tempKsn.length));
                byte[] tempBdk = new byte[16];
                for (int i = 0; i < bdk.length; i++) {

                    // For an 8-byte BDK only the first 8 mask bytes are applied and tempBdk's last
                    // 8 bytes stay zero.
                    tempBdk[i] = (byte) (bdk[i] ^ keymask[i]);
                }
                LogUtil.si(PinpadBinder.class, "tempBdk:******");
                int ret = mPosSecManager.PedCalcDesEx(3, bdk, tempKsn, iv, encryptData);
                LogUtil.si(PinpadBinder.class, "ret:" + ret);
                if (ret != 0) {
                    return null;
                }
                LogUtil.si(PinpadBinder.class, "ipek1:******");
                ret = mPosSecManager.PedCalcDesEx(3, tempBdk, tempKsn, iv, encryptData2);
                LogUtil.si(PinpadBinder.class, "ret:" + ret);
                if (ret != 0) {
                    return null;
                }
                LogUtil.si(PinpadBinder.class, "ipek2:******");
                if (encryptData2.len >= 8 && encryptData.len >= 8) {
                    System.arraycopy(encryptData.buffer, 0, ipek, 0, 8);
                    System.arraycopy(encryptData2.buffer, 0, ipek, 8, 8);
                } else {
                    return null;
                }
                LogUtil.si(PinpadBinder.class, "outData:******");
                return ipek;
            }
            throw new Exception("tikvalue length error，must be 8 or 16");
        } else {
            throw new Exception("ksn length error，must > 8");
        }
    }

    /**
     * Parses an X.509-encoded RSA public key, the form GenerateRsaKeyPair stores under type 17.
     * Parsing failures are only printed and null is returned; encryptByRSA and decryptByRSA then
     * log invalid parameters and return null.
     */
    private PublicKey getPublicKey(@NonNull byte[] key) {

        PublicKey publicKey = null;
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Parses a PKCS#8-encoded RSA private key, the form GenerateRsaKeyPair stores under type 18;
     * failures give null.
     */
    private PrivateKey getPrivateKey(@NonNull byte[] key) {

        PrivateKey privateKey = null;
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Encrypts in one doFinal with the current AlgPaddingMode. A null key or input logs an error
     * and returns null; any cipher exception, such as input too long for the key and padding, also
     * yields null after a stack trace.
     */
    private byte[] encryptByRSA(@NonNull Key key, @NonNull byte[] plainOriginBytes) {

        byte[] encryptBytes = null;
        if (key != null && plainOriginBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptBytes = cipher.doFinal(plainOriginBytes, 0, plainOriginBytes.length);
                LogUtil.si(PinpadBinder.class, "encryptByRSA:plainBytes: " + PosUtils.bytesToHexString(plainOriginBytes) + "\n" +
                        " encryptByRSA: encryptBytes: " + PosUtils.bytesToHexString(encryptBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return encryptBytes;
    }

    /**
     * Decrypts in one doFinal with the current AlgPaddingMode; a null key, null input or any
     * cipher exception, such as a padding mismatch, yields null.
     */
    private byte[] decryptByRSA(@NonNull Key key, @NonNull byte[] encryptBytes) {

        byte[] plainBytes = null;
        if (key != null && encryptBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.DECRYPT_MODE, key);
                plainBytes = cipher.doFinal(encryptBytes, 0, encryptBytes.length);
                LogUtil.si(PinpadBinder.class, "decryptByRSA: encryptBytes: " + PosUtils.bytesToHexString(encryptBytes) + "\n" +
                        " decryptByRSA: plainBytes: " + PosUtils.bytesToHexString(plainBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return plainBytes;
    }

    /**
     * An odd number of hex digits gets a trailing '0' so the BCD conversion yields whole bytes.
     * Example: "ABC" becomes "ABC0", two bytes 0xAB 0xC0.
     */
    private byte[] mac(@NonNull String data, int areaIndex) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(PinpadBinder.class, "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(PinpadBinder.class, "The data length of the incoming calculation of MAC is " + data.length() + "noninteger，need to be complemented");
            data = new StringBuilder(String.valueOf(data)).append('0').toString();
        }
        return mac(BCDHelper.stringToBcd(data, data.length()), areaIndex);
    }

    /**
     * XORs 8-byte blocks, zero-padding the last one, turns the result into 16 ASCII hex bytes,
     * encrypts the first 8 under keyIndex, XORs that with the last 8, encrypts again and returns
     * the first 8 characters of the final hex string. Example: 10 input bytes give time = 2
     * blocks.
     */
    private byte[] mac(@NonNull byte[] input, int keyIndex) throws Exception {

        int start = 0;
        int LRC_Size = 8;
        int j = 0;
        byte[] Data_LRC = null;
        // Rounds up to whole blocks: 10 bytes give (10 + 7) / 8 = 2, 16 bytes give 2, 17 bytes
        // give 3.
        final int time = (input.length + 7) / 8;
        for (j = 0; j < time; j++) {
            byte[] pin_LRC_Value = new byte[8];
            if (j != time - 1) {
                System.arraycopy(input, start, pin_LRC_Value, 0, 8);
                start += 8;
            } else {
                System.arraycopy(input, start, pin_LRC_Value, 0, input.length - start);
            }
            if (j == 0) {
                Data_LRC = pin_LRC_Value;
            } else {
                Data_LRC = PSAM.XOR(Data_LRC, pin_LRC_Value);
            }
        }
        String TM2e = PSAM.bytes2HexString(Data_LRC);
        LogUtil.si(PinpadBinder.class, "TM2--edate:" + TM2e);
        // The XOR result is turned into its 16 hex characters, whose ASCII bytes are used below
        byte[] hexLrc = PSAM.bytes2HexString(PSAM.subByte(Data_LRC, Data_LRC.length - LRC_Size, Data_LRC.length)).getBytes();
        String TM2 = PSAM.bytes2HexString(hexLrc);
        LogUtil.si(PinpadBinder.class, "TM2:" + TM2);
        // Re-encoding the first 8 ASCII bytes as hex lets encryptDataByindex parse them back to
        // exactly those bytes.
        String TM3 = PSAM.bytes2HexString(PSAM.subByte(hexLrc, 0, LRC_Size));
        LogUtil.si(PinpadBinder.class, "TM3:" + TM3);
        LogUtil.si(PinpadBinder.class, "encryptDataByindex:[index] = " + keyIndex + " [data] = " + TM3);
        String TM4das = encryptDataByindex(keyIndex, TM3);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + TM4das);
        byte[] a = PSAM.hexString2Bytes(TM4das);
        String TM4 = PSAM.bytes2HexString(a);
        LogUtil.si(PinpadBinder.class, "TM4:" + TM4);
        // The second 8 ASCII bytes are XORed with the first ciphertext before the second
        // encryption, chaining both halves into the MAC.
        String TM5 = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(a, PSAM.subByte(hexLrc, 8, 16))));
        LogUtil.si(PinpadBinder.class, "TM5:" + TM5);
        byte[] mac = PSAM.subByte(TM5.getBytes(), 0, 8);
        return mac;
    }

    /**
     * An odd hex length gets a trailing '0' before BCD conversion, as in mac(String, int).
     */
    private byte[] macSM4(@NonNull String data, int areaIndex) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(PinpadBinder.class, "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(PinpadBinder.class, "The data length of the incoming calculation of macSM4 is " + data.length() + "noninteger，need to be complemented");
            data = new StringBuilder(String.valueOf(data)).append('0').toString();
        }
        return macSM4(BCDHelper.stringToBcd(data, data.length()), areaIndex);
    }

    /**
     * Same chaining as mac(byte[], int) but with 16-byte blocks and 32 ASCII bytes, each half
     * encrypted under keyType through encryptDataByindex; the result is again 8 ASCII hex
     * characters.
     */
    private byte[] macSM4(@NonNull byte[] sourceBytes, int keyType) throws Exception {
        LogUtil.si(PinpadBinder.class, "唯一标识计算数据bytes " + BCDHelper.bcdToString(sourceBytes, 0, sourceBytes.length));
        LogUtil.si(PinpadBinder.class, "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(sourceBytes, 0, sourceBytes.length));

        byte[] tm1;//数据块
        byte[] tm2 = null;//密文
        byte[] tm4;//密文
        byte[] tm5;//密文

        //按16字节分块，逐块异或得到TM1
        int packageNum = (sourceBytes.length + 15) / 16;

        int tempIndex = 0;
        for (int i = 0; i < packageNum; i++) {
            tm1 = new byte[16];
            if (i != packageNum - 1) {
                System.arraycopy(sourceBytes, tempIndex, tm1, 0, 16);
                tempIndex += 16;
            } else {
                System.arraycopy(sourceBytes, tempIndex, tm1, 0, sourceBytes.length - tempIndex);
            }
            if (i != 0) {
                tm1 = PSAM.XOR(tm2, tm1);
            }
            tm2 = tm1;
        }

        //TM2=TM1的十六进制字符串（ASCII码）
        LogUtil.si(PinpadBinder.class, "TM2--edate:" + PSAM.bytes2HexString(tm2));
        // Only the 16-byte XOR result is hex-encoded, giving the 32 ASCII bytes that the next
        // steps split into two halves.
        tm2 = PSAM.bytes2HexString(PSAM.subByte(tm2, 0, 16)).getBytes();
        LogUtil.si(PinpadBinder.class, "TM2:" + PSAM.bytes2HexString(tm2));

        //加密TM2的前16个字节
        String data = PSAM.bytes2HexString(PSAM.subByte(tm2, 0, 16));
        LogUtil.si(PinpadBinder.class, "TM3:" + data);
        String das = encryptDataByindex(keyType, data);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + das);
        tm4 = PSAM.hexString2Bytes(das);
        LogUtil.si(PinpadBinder.class, "TM4:" + PSAM.bytes2HexString(tm4));

        //与TM2的后16个字节异或后再次加密
        byte[] xor = PSAM.XOR(tm4, PSAM.subByte(tm2, 16, 32));
        data = PSAM.bytes2HexString(xor);
        data = encryptDataByindex(keyType, data);
        LogUtil.si(PinpadBinder.class, "TM5:" + data);
        tm5 = data.getBytes();
        //MAC值为TM5的前8个字节
        return PSAM.subByte(tm5, 0, 8);
    }

    /**
     * Parses hex into bytes, encrypts them with PedDes mode 1 under the given key index, and
     * returns the result as a hex string of the same byte length. The PedDes return code is not
     * checked here.
     */
    private String encryptDataByindex(int keyType, @NonNull String data) throws Exception {
        if (data != null) {
            byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
            bcdData = BCDHelper.stringToBcd(data, data.length());
            LogUtil.si(PinpadBinder.class, "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
            byte[] resultData = new byte[bcdData.length];
            spdev.PedDes(keyType, bcdData.length, bcdData, resultData, 1);
            LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(resultData, resultData.length));
            LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(resultData, resultData.length));
            return BCDHelper.bcdToString(resultData, 0, resultData.length);
        } else {
            throw new Exception("Data should not be null");
        }
    }

    /**
     * Writes a work key with optional 4-byte check value. loadWorkKey passes its tmkId as iKeyIdx,
     * etype as iMKeyType and keyId as active, and they reach PedWriteKey in the order type,
     * active, index. A check value must hold at least 4 bytes; only the first four are used,
     * behind a length byte of 4.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int iKeyIdx, int iMKeyType, int active, @NonNull byte[] bufIn, byte[] aucCheckBufIn) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadWorkKeyBytes tmkid = " + iKeyIdx + " keytype = " + iMKeyType + " keyid = " + active);
        validateW9110();
        if (bufIn == null) throw new Exception("KeyValue cannot be null");
        int iRet;
        byte[] aucCheckBuf = new byte[5];
        if (aucCheckBufIn != null) {
            aucCheckBuf[0] = 4;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBuf, 1, 4);
            LogUtil.si(PinpadBinder.class, "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
            LogUtil.si(PinpadBinder.class, "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(aucCheckBuf, aucCheckBuf.length));
            iRet = spdev.PedWriteKey(iMKeyType, active, iKeyIdx, bufIn, 1, aucCheckBuf);
        } else {
            LogUtil.si(PinpadBinder.class, "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
            iRet = spdev.PedWriteKey(iMKeyType, active, iKeyIdx, bufIn, 0, aucCheckBufIn);
        }

        LogUtil.si(PinpadBinder.class, "loadWorkKeyBytes[iRet]:" + iRet);
        if (0 != iRet) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Odd-length hex gets a trailing '0' before conversion, then goes to the byte form.
     */
    @JavascriptInterface
    private byte[] mac(@NonNull String sourceData) throws Exception {
        if (sourceData.length() % 2 != 0) {
            LogUtil.si(PinpadBinder.class, "传入计算mac的数据长度为 " + sourceData.length() + "非整数，需要补齐");
            LogUtil.si(PinpadBinder.class, "The data length of the incoming calculation of MAC is " + sourceData.length() + "noninteger，Need to be complemented");
            sourceData += '0';
        }
        LogUtil.si(PinpadBinder.class, "传入计算mac的数据为 " + sourceData);
        LogUtil.si(PinpadBinder.class, "The data passed into the MAC is calculated " + sourceData);
        byte[] mac = mac(BCDHelper.stringToBcd(sourceData, sourceData.length()));
        return mac;
    }

    /**
     * Same chaining as mac(byte[], int) but each encryption goes through encryptData(3, ...),
     * which uses device index 11 and runs validateW9110 on every call.
     */
    @JavascriptInterface
    private byte[] mac(@NonNull byte[] sourceBytes) throws Exception {
        byte[] tm1;//数据块
        byte[] tm2 = null;//密文
        byte[] tm4;//密文
        //按8字节分块，逐块异或得到TM1
        int packageNum = (sourceBytes.length+7) / 8;

        int tempIndex = 0;
        for (int i = 0; i < packageNum; i++) {
            tm1 = new byte[8];
            if (i != packageNum - 1) {
                System.arraycopy(sourceBytes, tempIndex, tm1, 0, 8);
                tempIndex += 8;
            } else {
                System.arraycopy(sourceBytes, tempIndex, tm1, 0, sourceBytes.length - tempIndex);
            }
            if (i != 0) {
                tm1 = PSAM.XOR(tm2, tm1);
            }
            tm2 = tm1;
        }

        //TM2=TM1最后8个字节的十六进制字符串（ASCII码）
        LogUtil.si(PinpadBinder.class, "TM2--edate:" + PSAM.bytes2HexString(tm2));
        tm2 = PSAM.bytes2HexString(PSAM.subByte(tm2, tm2.length - 8, tm2.length)).getBytes();
        LogUtil.si(PinpadBinder.class, "TM2:" + PSAM.bytes2HexString(tm2));

        //加密TM2的前8个字节，密钥索引为3
        String data = PSAM.bytes2HexString(PSAM.subByte(tm2, 0, 8));
        LogUtil.si(PinpadBinder.class, "TM3:" + data);
        String das = encryptData(3, data);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + das);
        tm4 = PSAM.hexString2Bytes(das);
        LogUtil.si(PinpadBinder.class, "TM4:" + PSAM.bytes2HexString(tm4));

        //与TM2的后8个字节异或后再次加密，MAC值为结果的前8个字节
        byte[] xor = PSAM.XOR(tm4, PSAM.subByte(tm2, 8, 16));
        data = PSAM.bytes2HexString(xor);
        das = encryptData(3, data);
        LogUtil.si(PinpadBinder.class, "TM5:" + das);
        return PSAM.subByte(das.getBytes(), 0, 8);
    }

    //**********************密码键盘开始**************************
    @JavascriptInterface
    public void PinBeepStart (){
        // Plays the shared beep regardless of the beep field, which only reaches the
        // system-service path.
        PinpadBeepManager.getInstance().beep();
    }

    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception{
    	if(mode!=0&&mode!=1){
    			throw new Exception("The pinpad mode went wrong");
    	}
    	GlobalTransData.getInstance().setPinpadMode(mode);
        keyBoardMode = mode;
        return;
    }

    @JavascriptInterface
    public void setOnPinInputListener(@NonNull OnPinInputListener l) throws Exception {
        LogUtil.si(PinpadBinder.class, "setOnPinInputListener---0");
        if(l==null) throw new Exception("The OnPinInputListener cannot be null");
        if (pinpad_listener == null) {
            LogUtil.si(PinpadBinder.class, "pinpad_listener为空");
            LogUtil.si(PinpadBinder.class, "Pinpad_listener is empty");
            pinpad_listener = l;
        } else {
            LogUtil.si(PinpadBinder.class, "pinpad_listener不为空");
            LogUtil.si(PinpadBinder.class, "Pinpad_listener isn't empty");
            pinpad_listener = l;
        }
    }

    @JavascriptInterface
    public void inputOfflinePin(@NonNull byte[] support_len, int timeout) throws Exception {
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock=false;
        isDukptKey = false;
        String cvmlimit = "";
        for (int i = 0; i < support_len.length; i++) {
            cvmlimit = cvmlimit + support_len[i];
            if (i < support_len.length - 1) {
                cvmlimit = cvmlimit + ',';
            }
        }
        LogUtil.si(PinpadBinder.class, "设置长度为 " + cvmlimit);
        LogUtil.si(PinpadBinder.class, "Set length to  " + cvmlimit);
        int ret = -1;
        int mb = 1;
        LogUtil.si(PinpadBinder.class, "卡槽为 " + mb);
        LogUtil.si(PinpadBinder.class, "The slot for " + mb);
        LogUtil.si(PinpadBinder.class, "timeout " + timeout);
        if (timeout < 0) {
            // Verify type 1 selects cipher verification with the global pin key; any other type
            // selects plain verification.
            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                ret = mPosSecManager.PedVerifyCipherPin(0, 0, 300000, cvmlimit, GlobalTransData.getInstance().pinKey);
            }else {
                ret = mPosSecManager.PedVerifyPlainPin(0, 0, 300000, cvmlimit);
            }
        } else {
            //不超过1000的超时值按秒处理
            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                ret = mPosSecManager.PedVerifyCipherPin(0, 0, timeout > 1000 ? timeout : timeout * 1000, cvmlimit, GlobalTransData.getInstance().pinKey);
            }else {
                ret = mPosSecManager.PedVerifyPlainPin(0, 0, timeout > 1000 ? timeout : timeout * 1000, cvmlimit);
            }
        }
        LogUtil.si(PinpadBinder.class, "PedVerifyPlainPin iRet = " + ret);
    }

    @JavascriptInterface
    public boolean format() throws Exception {
        int ret = spdev.PedErase();
        if(KeyTools.GetKeyString(1, 16)!=null) {
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1,0);
            }catch (Exception e){
            }
        }
        try {
            KeyTools.deleteAllPersistFiles();
        }catch (Exception e){}

        if (ret == 0) {
            LogUtil.si(PinpadBinder.class, "format() sucess");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps cancel mode off for callers that do not choose it.
     */
    public void setPinpadLayout(@NonNull byte[] bufIn) throws Exception{
        setPinpadLayout(bufIn,false);
    }

    /**
     * 设置密码键盘键值
     */
    @JavascriptInterface
    public void setPinpadLayout(@NonNull byte[] bufIn,boolean cancleMode)throws Exception {
        // Picks the layout size. With no show event yet (SpButtonNum 0) or an unknown key count,
        // the SP version decides: up to 3.5.6 requires 96 bytes, later allows 96 or 104. A count
        // of 12 requires 96; 13 builds 104 but also takes 96. A 96-byte input in a 104-byte buffer
        // leaves the last 8 bytes zero.
        byte[] bufnew=null;
        int iRet=-1;
        if (SpButtonNum == 0) {//未配置功能键数量时按SP版本决定布局长度
            if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
                bufnew = new byte[96];
                if (bufIn.length != 96) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            } else {
                bufnew = new byte[104];
                if (bufIn.length != 96 && bufIn.length != 104) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            }
        }else if (SpButtonNum == 12) {
            bufnew = new byte[96];
            if (bufIn.length != 96) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        } else if (SpButtonNum == 13) {
            bufnew = new byte[104];
            if (bufIn.length != 96 && bufIn.length != 104) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        } else if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
            bufnew = new byte[96];
            if (bufIn.length != 96) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        } else {
            bufnew = new byte[104];
            if (bufIn.length != 96 && bufIn.length != 104) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        }

        LogUtil.si(PinpadBinder.class, "layout.length:" + bufIn.length);
        // A 96-byte layout has no thirteenth key block, so cancel mode is turned off regardless of
        // the caller's choice.
        if(bufIn.length == 96){
            cancleMode = false;
        }
        LogUtil.si(PinpadBinder.class, "cancleMode:" + cancleMode);
        LogUtil.si(PinpadBinder.class,"ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());
        System.arraycopy(bufIn,0,bufnew,0,bufIn.length);
        if(keyBoardMode == 0){// fixed pad: the listener shows ordered digits, so each key's coordinates move to the device's random key order
            byte[] bufRandom= new byte[bufnew.length];
            // randomKeys comes from onKeyboardShow; in fixed mode this call needs a show event
            // first, because the listener was shown ordered digits and the device still lays keys
            // out in its own order.
            PinpadBinder.this.switchFixToRandomBytes(bufRandom,bufnew,randomKeys);
            LogUtil.si(PinpadBinder.class, "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(bufRandom, bufRandom.length));
            LogUtil.si(PinpadBinder.class, "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper.hex2DebugHexString(bufRandom, bufRandom.length));
            // The cancel-mode variant is used only when the device property says it is supported;
            // otherwise the flag is dropped.
            if (Property.getInstance().ifSupportPinPadCancleMode()) {
                iRet = mPosSecManager.PedSetKeyLayoutEx(bufRandom, 0, cancleMode);
            }else {
                iRet = mPosSecManager.PedSetKeyLayout(bufRandom, 0);
            }
        }else{// random pad: the listener shows the device's key order, no conversion
            if (Property.getInstance().ifSupportPinPadCancleMode()) {
                    iRet = mPosSecManager.PedSetKeyLayoutEx(bufnew, 0, cancleMode);
            }else {
                iRet = mPosSecManager.PedSetKeyLayout(bufnew, 0);
            }

        }
        // iRet is only logged; a rejected layout does not throw.
        LogUtil.si(PinpadBinder.class, "inputOnlinePin:PedSetKeyLayout iret = " + iRet);
    }

    @JavascriptInterface
    public String getRandom(int len) throws Exception{
        // The hex string covers the first len bytes of the returned buffer, so len must not exceed
        // that buffer's length.
        PosByteArray posByteArray = spdev.getRandom(len);
        LogUtil.si(PinpadBinder.class, "获取随机数byte为：" + BCDHelper.bcdToString(posByteArray.buffer,0,posByteArray.buffer.length));
        LogUtil.si(PinpadBinder.class, "Get the random number byte is：" + BCDHelper.bcdToString(posByteArray.buffer,0,posByteArray.buffer.length));
        return BCDHelper.bcdToString(posByteArray.buffer,0,len);//将bcd码转为String
    }

    @JavascriptInterface
    public void ClosePinpad() {
        // Cancels the PIN block request that the entry methods started.
        mPosSecManager.PedCancelPinBlock();
    }

    /**
     * @param aucCheckBufIn 校验值，可null
     */
    @JavascriptInterface
    public boolean LoadKey(int iSrcKeyType, int iSrcIdx, int iDstKeyType, int iDstKeyIdx, int iDstKeyLen,
                           @NonNull byte[] bufIn, int mode,byte[]aucCheckBufIn) throws Exception {
        // Sends the check value behind a length byte: a 4-byte KCV becomes {4, k0, k1, k2, k3};
        // null becomes a single zero byte. Callers that pass new byte[5] send {5, 0, 0, 0, 0, 0}.
        // Both key types must be in GlobalDef.keyTypes, and only device code 0 counts as success.
        int iRet;
        byte[] aucCheckBuf = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length)+1];
        LogUtil.si(PinpadBinder.class, "LoadKey:");
        LogUtil.si(PinpadBinder.class, "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcIdx + " dstKeyType:" + iDstKeyType + " dstKeyIdx:" + iDstKeyIdx + " dstKeyLen:" +
                iDstKeyLen + " bufIn:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
        LogUtil.si(PinpadBinder.class, "mode:" + mode);
        validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if (aucCheckBufIn != null) {
            LogUtil.si(PinpadBinder.class, "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            aucCheckBuf[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBuf, 1, aucCheckBufIn.length);
        }
        iRet = spdev.PedWriteKey(iSrcKeyType, iSrcIdx, iDstKeyType, iDstKeyIdx, 0, iDstKeyLen, bufIn, mode, aucCheckBuf);
        if (0 == iRet) {
            LogUtil.si(PinpadBinder.class, "LoadKey:true");
            return true;
        } else {
            LogUtil.si(PinpadBinder.class, "LoadKey:false " +iRet);
            return false;
        }
    }


    /**
     * Writes a key into the PIN pad.
     * @param scrkeytype Source key type
     * @param scrkeyid   Source key index
     * @param idsttype   Target key type
     * @param scridx     Target key index
     * @param op         Target key length
     * @param bufin      Key input buffer
     * @param alg_mode   Write mode
     * @param echeck     Check value, sent with a leading length byte
     * @return result code of the key write
     */
    @JavascriptInterface
    public int LoadKeyI(int scrkeytype, int scrkeyid, int idsttype, int scridx, int op,@NonNull byte[] bufin, int alg_mode, byte[] echeck) throws Exception {
        // Same framing as LoadKey but returns the raw device code, which loadDukptTLK needs to
        // recognise 65223. echeck must be non-null because its length sizes the send buffer before
        // anything else runs.
        byte[] sendbuf = new byte[echeck.length+1];

        LogUtil.si(PinpadBinder.class, "LoadKey:");
        LogUtil.si(PinpadBinder.class, "srcKeyType" + ":" + scrkeytype + " " + "srcKeyIdx" + ":" + scrkeyid + " " +
                "dstKeyType" +":" +idsttype + " " + "dstKeyIdx" +":" + scridx + " "
                + "dstKeyLen" + ":" + op + " " + "bufIn" +":" + "***");
        LogUtil.si(PinpadBinder.class, "mode" + ":" + alg_mode);
        validateInclude(scrkeytype, "srcKeyType",GlobalDef.keyTypes);
        validateInclude(idsttype, "dstKeyType",GlobalDef.keyTypes);
        if (echeck != null) {
            LogUtil.si(PinpadBinder.class, "aucCheckBufIn" + ":" + BCDHelper.hex2DebugHexString(echeck,echeck.length));
            sendbuf[0] = (byte) echeck.length;
            System.arraycopy(echeck, 0, sendbuf, 1, echeck.length);
        }
        return spdev.PedWriteKey(scrkeytype, scrkeyid, idsttype, scridx, 0, op,  bufin, alg_mode, sendbuf);
    }

    /**
     * Writes an SM4 key into the PIN pad.
     * @param scrkeytype Source key type
     * @param scrkeyid   Source key index
     * @param idsttype   Target key type
     * @param scridx     Target key index
     * @param op         Target key length
     * @param bufin      Key input buffer
     * @param alg_mode   Write mode
     * @param echeck     Check value, sent with a leading length byte
     * @return {@code true} Key injection succeeded {@code false} Key injection failed
     */
    @JavascriptInterface
    public boolean LoadKeySM4(int scrkeytype, int scrkeyid, int idsttype, int scridx, int op,@NonNull byte[] bufin, int alg_mode, byte[] echeck) throws Exception {
        // Same framing as LoadKeyI, but the fifth PedWriteKey argument is 0x20 unless ifDebufSN is
        // set, and the result is reduced to true for code 0. echeck must be non-null because its
        // length sizes the send buffer.
        byte[] sendbuf = new byte[echeck.length+1];
        int data;

        LogUtil.si(PinpadBinder.class, "LoadKey:");
        LogUtil.si(PinpadBinder.class, "srcKeyType" + ":" + scrkeytype + " " + "srcKeyIdx" + ":" + scrkeyid + " " +
                "dstKeyType" +":" +idsttype + " " + "dstKeyIdx" +":" + scridx + " "
                + "dstKeyLen" + ":" + op + " " + "bufIn" +":" + "***");
        LogUtil.si(PinpadBinder.class, "mode" + ":" + alg_mode);
        validateInclude(scrkeytype, "srcKeyType",GlobalDef.keyTypes);
        validateInclude(idsttype, "dstKeyType",GlobalDef.keyTypes);
        if (echeck != null) {
            LogUtil.si(PinpadBinder.class, "aucCheckBufIn" + ":" + BCDHelper.hex2DebugHexString(echeck,echeck.length));
            sendbuf[0] = (byte) echeck.length;
            System.arraycopy(echeck, 0, sendbuf, 1, echeck.length);
        }

        if(ifDebufSN){
            data = spdev.PedWriteKey(scrkeytype, scrkeyid, idsttype, scridx, 0, op, bufin, alg_mode, sendbuf);
        }else{
            data = spdev.PedWriteKey(scrkeytype, scrkeyid, idsttype, scridx, 0x20, op,  bufin, alg_mode, sendbuf);
        }

        if(data!=0){
            LogUtil.si(PinpadBinder.class, "LoadKey:false"+" "+data);
            return false;
        }
        LogUtil.si(PinpadBinder.class, "LoadKey:true");

        return true;
    }

    @JavascriptInterface
    public PosByteArray GM_RAW(@NonNull byte[] Data) {
        // The SM2/SM3 passthroughs share one pattern: ret starts at -1, a thrown call is logged
        // and leaves it there, and any non-zero code gives null (false for verify), so a device
        // without the chip and a failed call look the same to callers.
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmTransmitData(Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(@NonNull byte[] EPublicKey, @NonNull byte[] Data) {
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Encrypt(EPublicKey,Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"The GM_SM2_Encrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(@NonNull byte[] EPublicKey, @NonNull byte[] Data) {
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Decrypt(EPublicKey,Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"GM_SM2_Decrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(@NonNull byte[] EPublicKey, @NonNull byte[] Data) {
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Sign(EPublicKey,Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"The GM_SM2_Sign interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }

    @JavascriptInterface
    public boolean GM_SM2_Verify(@NonNull byte[] EPublicKey, @NonNull byte[] Data, @NonNull byte[] R) {
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Verify(EPublicKey,Data,R);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"The GM_SM2_Verify interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(@NonNull byte[] EPublicKey, @NonNull byte[] ID, @NonNull byte[] Data) {
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Digest(EPublicKey,ID,Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"The GM_SM2_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }

    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(@NonNull byte[] Data) {
        PosByteArray result = new PosByteArray();
        int ret = -1;
        try {
            ret =  mPosSecManager.GmSM3Digest(Data,result);
        }catch (Exception e){
            LogUtil.se(PinpadBinder.class,"GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(PinpadBinder.class,"GM_SM3_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (ret != 0){
            return null;
        }
        return result;
    }
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, @NonNull String keyValue) throws Exception{
        LogUtil.si(PinpadBinder.class, "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        return loadTlk(area,keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, @NonNull String keyValue) throws Exception{
        LogUtil.si(PinpadBinder.class, "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "The length of the keyValue ", 32);

        return loadTlkSM4(area,keyValue);
    }


    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area,int index,@NonNull String key,String kcv) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadMainKeyWithKcvByArea");
        validateNull(key,"key");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(index,"tmkid",1);
        validateMaxNumber(index,"tmkid",1000);
        LoadTlkOfArea(area);
        byte[] mainKeyIn;
        byte[] kcvMainKey = null;
        mainKeyIn = new byte[key.length() / 2 + key.length() % 2];
        if (kcv != null) {
            kcvMainKey = BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcv2 = new byte[kcvMainKey.length + 1];
            kcv2[0] = (byte) kcvMainKey.length;
            System.arraycopy(kcvMainKey, 0, kcv2, 1, kcvMainKey.length);
        }
        byte[] mainKey = BCDHelper.stringToBcd(key,key.length());
        LogUtil.si(PinpadBinder.class, "AIDL主密钥索引为:" + index);
        LogUtil.si(PinpadBinder.class, "AIDL master key index is:"  + index);
        LogUtil.si(PinpadBinder.class, "AIDL主密钥为:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key is:"  + "***");
        LogUtil.si(PinpadBinder.class, "AIDL主密钥byte为:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key byte is:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(PinpadBinder.class, "AIDL master key KCV is:" + kcv);
        if (kcvMainKey != null) {
            LogUtil.si(PinpadBinder.class, "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvMainKey,0,kcvMainKey.length));
            LogUtil.si(PinpadBinder.class, "AIDL main key KCV byte is:" + BCDHelper.bcdToString(kcvMainKey,0,kcvMainKey.length));
        }
        if (kcvMainKey != null) {
            LogUtil.si(PinpadBinder.class, "kcv不为null");
            LogUtil.si(PinpadBinder.class, "KCV not null");
            // kcvMainKey holds raw check bytes; LoadKey adds the length byte itself.
            if (!LoadKey(0x02, 0x3d, 0x02, 0x3e, mainKey.length, mainKey, 0x01, kcvMainKey)) {
                return false;
            }
            return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key+"&"+kcv);
        }

        LogUtil.si(PinpadBinder.class, "kcv为null");
        LogUtil.si(PinpadBinder.class, "KCV is null");
        if (!LoadKey(0x02, 0x3d, 0x02, 0x3e, mainKey.length, mainKey, 0x00, new byte[5])) {
            return false;
        }
        return KeyTools.SaveKey(getKeyIndex(area,2,index), 2, "havetlk&"+key);
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area,int index,@NonNull String key,String kcv) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadMainKeyWithKcvByArea");
        validateNull(key,"key");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(index,"tmkid",1);
        validateMaxNumber(index,"tmkid",1000);
        validateEqual(key.length(), "key.length()", 32);
        LoadTlkSM4OfArea(area);

        byte[] mainKeyIn;
        byte[] kcvMainKey = null;
        mainKeyIn = new byte[key.length() / 2 + key.length() % 2];
        if (kcv != null) {
            kcvMainKey = BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcv2 = new byte[kcvMainKey.length + 1];
            kcv2[0] = (byte) kcvMainKey.length;
            System.arraycopy(kcvMainKey, 0, kcv2, 1, kcvMainKey.length);
        }

        byte[] mainKey = BCDHelper.stringToBcd(key,key.length());
        LogUtil.si(PinpadBinder.class, "AIDL主密钥索引为:" + index);
        LogUtil.si(PinpadBinder.class, "AIDL master key index is:"  + index);
        LogUtil.si(PinpadBinder.class, "AIDL主密钥为:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key is:"  + "***");
        LogUtil.si(PinpadBinder.class, "AIDL主密钥byte为:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key byte is:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(PinpadBinder.class, "AIDL master key KCV is:" + kcv);
        if (kcvMainKey != null) {
            LogUtil.si(PinpadBinder.class, "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvMainKey,0,kcvMainKey.length));
            LogUtil.si(PinpadBinder.class, "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcvMainKey,0,kcvMainKey.length));
        }

        if (kcvMainKey != null) {
            LogUtil.si(PinpadBinder.class, "kcv不为null");
            LogUtil.si(PinpadBinder.class, "KCV not null");
            if (!LoadKeySM4(0x02, 0x3d, 0x02, 0x3e, mainKey.length, mainKey, 0x01, kcvMainKey)) {
                return false;
            }
            return KeyTools.SaveKey(
                    getKeyIndex(area,2,index),
                    2, "havetlk&"+key+"&"+kcv);
        }

        LogUtil.si(PinpadBinder.class, "kcv为null");
        LogUtil.si(PinpadBinder.class, "kcv is null");

        if (!LoadKeySM4(0x02, 0x3d, 0x02, 0x3e, mainKey.length, mainKey, 0x00, new byte[5])) {
            return false;
        }
        return KeyTools.SaveKey(getKeyIndex(area,2,index), 2, "havetlk&"+key);
    }

    @JavascriptInterface
    public boolean loadMainKeyByArea(int area,int index,@NonNull String key)throws Exception {
        LogUtil.si(PinpadBinder.class, "loadMainKeyByArea");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(index,"index",1);
        validateMaxNumber(index,"index",1000);
        byte[] mainKey = BCDHelper.stringToBcd(key,key.length());
        LogUtil.si(PinpadBinder.class, "AIDL主密钥索引为:" + index);
        LogUtil.si(PinpadBinder.class, "AIDL master key index is:"  + index);
        LogUtil.si(PinpadBinder.class, "AIDL主密钥为:" + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key is:"  + "***");
        LogUtil.si(PinpadBinder.class, "AIDL主密钥byte为:"
                + "***");
        LogUtil.si(PinpadBinder.class, "AIDL master key byte is:" + "***");


        if (LoadKey(0x00,0x00,0x02,0x3e,mainKey.length,
                mainKey,0,new byte[5])) {
            try{
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){
            }
            if (KeyTools.SaveKey(getKeyIndex(area,2,index), 2, key)) {
                KeyTools.SaveUploadKeyFile(3,2,area,index,key,1);
                sTlk();
                return true;
            } else {
                return false;
            }
        }
        try{
            mPosSecManager.SysSetWriteKeyResult(2);
        }catch (Exception e){
        }
        return false;
    }



    /**
     * 把SM4主密钥装入密码键盘，密钥索引号为自定义
     *
     * @param area 区域，1-60
     * @param mkid 用户定义密钥索引
     * @param key  密钥明文，密钥长度必须为32个字符
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int mkid, @NonNull String key) throws Exception {
        // SM4 counterpart of loadMainKeyByArea, requiring 32 hex characters. A device failure
        // returns false without reporting write result 2, and the upload file is written with 2 as
        // its last argument.
        LogUtil.si(PinpadBinder.class, "loadMainKeySM4ByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "index", 1);
        validateMaxNumber(mkid, "index", 1000);
        validateEqual(key.length(), "key.length()", 32);
        byte[] pKey = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(PinpadBinder.class, "AIDL主密钥索引为:" + mkid);
        LogUtil.si(PinpadBinder.class, "AIDL master key index is:" + mkid);
        if (LoadKeySM4(0, 0, 2, 0x3e, pKey.length, pKey, 0, new byte[]{0, 0, 0, 0, 0})) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            if (KeyTools.SaveKey(getKeyIndex(area, 2, mkid), 2, key)) {
                KeyTools.SaveUploadKeyFile(3, 2, area, mkid, key, 2);
                sTlk();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 更新指定的主密钥
     * @param area 区域
     * @param mkid 用户定义密钥索引
     * @param key  用原主密钥加密的新主密钥
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int mkid, @NonNull String key) throws Exception {
        // Replaces a plain-stored TMK. The old key is read from its file; getKeyIndex does the
        // range checks. Keys saved in the "havetlk" form are refused. The received value is run
        // through DES.DES_3_ECB with the old key and mode 1, and the result is loaded as a
        // plaintext TMK through loadMainKeyByArea.
        LogUtil.si(PinpadBinder.class, "UpdateMainKeyByArea");
        validateNull(key, "key");
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        if (oldKey == null) {
            throw new Exception("The main key is not loaded,unable to " +
                    "update,use the loadMainKeyByArea interface for the first time");
        } else {
            LogUtil.si(PinpadBinder.class, "待更新key长度为 " + key.length());
            LogUtil.si(PinpadBinder.class, "To update key length for  " + key.length());
            if (oldKey.startsWith("havetlk")) {
                throw new Exception("This interface cannot support TMK updates with top-level TLK");
            } else {
                key = DES.DES_3_ECB(key, oldKey, 1);
                return loadMainKeyByArea(area, mkid, key);
            }
        }
    }

    /**
     * 更新指定的SM4主密钥
     * @param area 区域
     * @param mkid 用户定义密钥索引
     * @param key  用原主密钥加密的新主密钥，密钥长度必须为32个字符
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int mkid, @NonNull String key) throws Exception {
        // SM4 update: the 32-character value is turned into bytes and passed with the old key to
        // SMS4.decodeSMS4; the output goes to loadMainKeySM4ByArea, which again requires 32 hex
        // characters, so the decoded key must be 16 bytes.
        LogUtil.si(PinpadBinder.class, "UpdateMainKeySM4ByArea");
        validateNull(key, "key");
        validateEqual(key.length(), "key.length()", 32);
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        if (oldKey == null) {
            throw new Exception("The main key is not loaded,unable to " +
                    "update,use the loadMainKeyByArea interface for the first time");
        } else {
            LogUtil.si(PinpadBinder.class, "待更新key长度为 " + key.length());
            LogUtil.si(PinpadBinder.class, "To update key length for  " + key.length());
            if (oldKey.startsWith("havetlk")) {
                throw new Exception("This interface cannot support TMK updates with top-level TLK");
            } else {
                byte[] newKeyBytes = SMS4.decodeSMS4(BCDHelper.stringToBcd(key, key.length()), BCDHelper.stringToBcd(oldKey, oldKey.length()));
                return loadMainKeySM4ByArea(area, mkid, BCDHelper.bcdToString(newKeyBytes, 0, newKeyBytes.length));
            }

        }
    }


    /**
     * 将MAC密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // Loads a MAC key under the area's TMK: source type 2, slot 0x3e (62) into type 4, slot
        // 62, with mode 1 and the KCV when given. On success the calling package becomes an owner
        // and the value is saved as received, so LoadTakOfArea can later repeat the same load from
        // slot 62.
        LogUtil.si(PinpadBinder.class, "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        // LoadTmkOfArea returns false for a missing TMK and throws for bad ranges; either way
        // nothing is written to the device.
        if (!LoadTmkOfArea(area, mkid))
            return false;
        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKey(2, 0x3e, 4, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            // The owner is recorded before the key is saved, and addKeyOwner's result is not
            // checked, so a failed save can still leave the owner entry.
            addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKey(2, 0x3e, 4, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
        }
    }

    /**
     * 将SM4 MAC密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // SM4 form of loadMacKeyByArea with the same slots, owner handling and saved value.
        LogUtil.si(PinpadBinder.class, "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkSM4OfArea(area, mkid))
            return false;

        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKeySM4(2, 0x3e, 4, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKeySM4(2, 0x3e, 4, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
        }
    }

    /**
     * 将PIN密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // PIN key form of loadMacKeyByArea: destination type 3, slot 62, owner and file type 3,
        // matching what LoadTpkOfArea reloads.
        LogUtil.si(PinpadBinder.class, "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkOfArea(area, mkid))
            return false;

        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKey(2, 0x3e, 3, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKey(2, 0x3e, 3, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
        }
    }

    /**
     * 将SM4 PIN密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // SM4 PIN key loader with the same slots and owner handling as loadPinKeyByArea.
        LogUtil.si(PinpadBinder.class, "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkSM4OfArea(area, mkid))
            return false;

        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKeySM4(2, 0x3e, 3, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKeySM4(2, 0x3e, 3, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
        }
    }

    /**
     * 将TD密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadTDKeyByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // TD key form: destination type 6, slot 62, owner and file type 6, matching LoadTekOfArea
        // and the track and data-key paths.
        LogUtil.si(PinpadBinder.class, "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkOfArea(area, mkid))
            return false;

        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKey(2, 0x3e, 6, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKey(2, 0x3e, 6, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
        }
    }

    /**
     * 将SM4 TD密钥装入密码键盘，密钥索引号为自定义。
     *
     * @param checkValue 校验值，用于验证密钥的正确性，可以为空
     * @return true装载成功，false加载失败
     */
    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
        // SM4 TD key loader with the same slots and owner handling as loadTDKeyByArea.
        LogUtil.si(PinpadBinder.class, "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkSM4OfArea(area, mkid))
            return false;

        if (checkValue != null) {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            byte[] pkcv = BCDHelper.stringToBcd(checkValue, checkValue.length());
            boolean ret = LoadKeySM4(2, 0x3e, 6, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
            addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
        } else {
            byte[] pkey = BCDHelper.stringToBcd(keyValue, keyValue.length());
            if (!LoadKeySM4(2, 0x3e, 6, 0x3e, pkey.length, pkey, 0, new byte[5])) {
                return false;
            }
            addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
            return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
        }
    }

    /**
     * 将SN密钥装入密码键盘
     *
     * @return true装载成功，false加载失败
     */
    public boolean loadSnKey(@NonNull String snKey) throws Exception {
        // Requires a multiple of 16 hex characters; an empty string passes this check. The key
        // goes through LoadKeySM4 with source 0/0 into type 6, slot 0x40 (64). After a device
        // success it is saved under index 1, type 16, where loadSnk, format and the sensor
        // receiver look for it. Version-check or report failures do not change the result.
        if (snKey == null || snKey.length() % 16 != 0) {
            LogUtil.se(PinpadBinder.class, "序列号密钥格式错误！");
            LogUtil.se(PinpadBinder.class, "Key format error of serial number!");
            throw new Exception("Key format error of serial number!");
        }
        byte[] pkey = BCDHelper.stringToBcd(snKey, snKey.length());
        if (LoadKeySM4(0, 0, 6, 0x40, pkey.length, pkey, 0, new byte[]{0, 0, 0, 0, 0})) {
            LogUtil.si(PinpadBinder.class, "序列号密钥载入成功！");
            LogUtil.si(PinpadBinder.class, "Serial number key loaded successfully!");
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
        } else {
            LogUtil.se(PinpadBinder.class, "序列号密钥载入失败！");
            LogUtil.se(PinpadBinder.class, "Serial number key load failed!");
            return false;
        }
        KeyTools.SaveKey(1, 16, snKey);
        return true;
    }

    /**
     * 获取加密后的唯一码
     */
    public String getEncryptedUniqueCode(@NonNull String appUniqCode, @NonNull String cardNumber) throws Exception {
        // Reloads the SN key, then computes macSM4 over the fixed device SN followed by the card
        // number, as text. The 8 returned bytes are hex characters, so they form an 8-character
        // string. A MAC failure returns null, while a failed key load throws.
        if (appUniqCode == null || cardNumber == null) {
            LogUtil.se(PinpadBinder.class, "getEncryptedUniqueCode数据不对");
            LogUtil.se(PinpadBinder.class, "getEncryptedUniqueCode data is not correct");
            throw new Exception("getEncryptedUniqueCode data is not correct");
        }
        if (!loadSnk())
            throw new Exception("Load the sn key error");
        appUniqCode = AppTools.getFixedDeviceSn(appUniqCode);
        appUniqCode += cardNumber;

        try {
            byte[] lastMacDate = macSM4(appUniqCode);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(lastMacDate, lastMacDate.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(lastMacDate, lastMacDate.length));
            return new String(lastMacDate);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * 使用SN专用密钥加密数据
     */
    public String encryptDataBySnKey(@NonNull String srcData) throws Exception {
        // Parses hex, encrypts with PedDes at index 64 in mode 1 and returns hex of the same byte
        // length; the device code is only logged.
        Integer srcDataLen = srcData.length() / 2 + (srcData.length() % 2);
        byte[] srcbcdata = new byte[srcDataLen];
        byte[] desData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(PinpadBinder.class, "bcdData[" + desData.length + "] :" + BCDHelper.hex2DebugHexString(desData, desData.length));
        byte[] desonbuf = new byte[desData.length];
        int retb = spdev.PedDes(64, desData.length, desData, desonbuf, 1);
        LogUtil.si(PinpadBinder.class, "加密返回值为 " + retb);
        LogUtil.si(PinpadBinder.class, "The encrypted return value is " + retb);
        return BCDHelper.bcdToString(desonbuf, 0, desonbuf.length);
    }

    /**
     * 计算指定区域保护密钥(TLK)的校验值
     *
     * @param area 区域，1-60
     * @return 校验值
     * @throws Exception TLK加载失败
     */
    @JavascriptInterface
    public String calcKcvForProtectKeyByArea(int area) throws Exception {
        // Reloads the TLK into slot 61 and asks the device for that slot's KCV. The check buffer
        // starts with 8 followed by 8 zero bytes, the same shape the PedKcvInfo-based getters use.
        // A missing TLK throws instead of returning null.
        byte[] kcv = new byte[9];
        kcv[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        if (!LoadTlkOfArea(area))
            throw new Exception("Failed to load TLK");
        return spdev.PedGetKcv(2, 0x3d, 0, kcv);
    }

    /**
     * 计算指定区域主密钥(TMK)的校验值
     *
     * @param area 区域，1-60
     * @param mkid 主密钥索引，1-1000
     * @return 校验值
     * @throws Exception TMK加载失败
     */
    @JavascriptInterface
    public String calcKcvForMainKeyByArea(int area, int mkid) throws Exception {
        // Same as the TLK form but reloads the TMK and reads slot 0x3e (62); a TMK that cannot be
        // loaded throws.
        byte[] kcv = new byte[9];
        kcv[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkOfArea(area, mkid))
            throw new Exception("Failed to load TMK");
        return spdev.PedGetKcv(2, 0x3e, 0, kcv);
    }

    /**
     * 计算指定区域工作密钥的校验值
     *
     * @param area    区域，1-60
     * @param mkid    主密钥索引，1-1000
     * @param keyType 1:PIN密钥 2:TD密钥 3:MAC密钥
     * @return 校验值，密钥加载失败时为null
     * @throws Exception 用户无权限或密钥类型不存在
     */
    @JavascriptInterface
    public String calcKcvForWorkKeyByArea(int area, int mkid, int keyType) throws Exception {
        // Checks ownership under the work key's file type (1 to 3, 2 to 6, 3 to 4), reloads that
        // chain, then reads the KCV of the matching device type at slot 62. A work-key load that
        // returns false gives null; a TMK failure throws from the loader; other keyType values end
        // in the default exception.
        byte[] kcv = new byte[9];
        kcv[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, pedKeyType(keyType))) {
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(3, 0x3e, 0, kcv);
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(6, 0x3e, 0, kcv);
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(4, 0x3e, 0, kcv);

            default:
                throw new Exception("KeyType does not exist");
        }
    }

    /**
     * CBC模式数据加密
     */
    public String encryptDataCBCByArea(int area,int mkid,int keyType,@NonNull String data,@NonNull String iv) throws Exception{
        // Data must have at least 16 hex characters and iv exactly 16. Only the first 8 data bytes
        // are XORed with the IV in software before PedDes mode 3 runs; decryptDataCBCByArea
        // reverses this with mode 2 and the same XOR on the output. Example: first byte 0x00 with
        // IV byte 0x01 becomes 0x01.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(),"iv",16);
        validateMinNumber(data.length(), "data", 16);

        if(!OwnerPermission(area,mkid,pedKeyType(keyType))){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());
		pData = MacUtil.XorBcd(pData, BCDHelper.stringToBcd(iv, iv.length()), 8);

		String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        // Whatever keyType is chosen, the cipher call uses index 63; each of the three loaders
        // also writes its key into type 5, slot 63 before its own slot. A load returning false
        // gives null.
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 3);
				}else{
					return null;
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,3);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 3);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * SM4数据加密
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception{
        // SM4 loaders feed the same index-63 call in mode 1; here a load that returns false throws
        // instead of returning null.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,pedKeyType(keyType))){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
                    throw new Exception("Failed to load tpk");
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,1);
				}else{
                    throw new Exception("Failed to load tek");
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
                    throw new Exception("Failed to load tak");
				}
                break;
            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * 数据加密
     */
    @JavascriptInterface
    public String encryptDataByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception {

        // Block encryption with mode 1 after the owner check and key reload; unlike the SM4 form,
        // a load returning false gives null.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,pedKeyType(keyType))){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
					return null;
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,1);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

	/**
	 * 数据解密
	 */
	@JavascriptInterface
	public String decryptDataByArea(int area, int mkid, int keyType, @NonNull String data) throws Exception {

		// Decryption with mode 0. PIN keys are refused, so only TD and MAC keys can decrypt; a
		// load returning false gives null.
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		if (!OwnerPermission(area, mkid, pedKeyType(keyType))) {
			LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
			LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}

		byte[] pData = new byte[data.length() / 2 + data.length() % 2];
		pData = BCDHelper.stringToBcd(data, data.length());

		String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
		LogUtil.si(PinpadBinder.class, hex_data);
		byte[] pResult = new byte[pData.length];
		switch (keyType) {
			case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
			case 2: //DATA_KEY
				if (LoadTekOfArea(area, mkid)) {
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				} else {
					return null;
				}
				break;
			case 3: //MAC_KEY
				if (LoadTakOfArea(area, mkid)) {
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				} else {
					return null;
				}
				break;

			default:
				throw new Exception("KeyType does not exist");

		}
		LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
		LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

		String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
		LogUtil.si(PinpadBinder.class, hex_result);

		return BCDHelper.bcdToString(pResult, 0, pResult.length);
	}

    /**
     * CBC模式数据解密
     */
    public String decryptDataCBCByArea(int area,int mkid,int keyType,@NonNull String data,@NonNull String iv) throws Exception{
        // Reverse of encryptDataCBCByArea: PedDes mode 2 at index 63, then the first 8 output
        // bytes are XORed with the IV. PIN keys are refused; the same 16-character IV and minimum
        // data length apply.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(),"iv",16);
        validateMinNumber(data.length(), "data", 16);

        if(!OwnerPermission(area,mkid,pedKeyType(keyType))){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,2);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 2);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        pResult = MacUtil.XorBcd(pResult, BCDHelper.stringToBcd(iv, iv.length()), 8);
        LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
        LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

        String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
        LogUtil.si(PinpadBinder.class, hex_result);

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }


    /**
     * SM4数据解密
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception{
        // SM4 decryption with mode 0; PIN keys are refused and a load returning false throws.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,pedKeyType(keyType))){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2: //DATA_KEY
                if(LoadTekSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,0);
				}else{
                    throw new Exception("Failed to load tek");
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				}else{
                    throw new Exception("Failed to load tak");
				}
                break;
            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
        LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

        String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
        LogUtil.si(PinpadBinder.class, hex_result);

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * MAC计算
     */
    @JavascriptInterface
    public String calcMACByArea(int area,int mkid ,@NonNull String data ,int macMode) throws Exception {

        // Modes 0 to 4 are accepted. Ownership is checked against type 4 directly. Mode 3 uses the
        // software chaining in mac(String, int) at index 63 and returns null on any error; mode 4
        // is sent to the device as its mode 3 at index 62; modes 0 to 2 go to the device
        // unchanged.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3 && macMode != 4){
			Exception e = new Exception("MAC加密模式错误");
			LogUtil.se(PinpadBinder.class, e);
            e = new Exception("MAC encryption mode error");
            LogUtil.se(PinpadBinder.class, e);
            throw new Exception("MAC encryption mode error");
        }

        if(!OwnerPermission(area,mkid,4)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if(LoadTakOfArea(area,mkid)){
            //TAK加密
            if(macMode == 3){
                try {
                    byte[] pMac;
                    pMac = mac(data, 63);
                    return BCDHelper.bcdToString(pMac, 0, pMac.length);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            if(macMode == 4){
                macMode = 3;
            }
            byte[] mac = new byte[16];
            byte[] macOut = new byte[8];
            byte[] pData = new byte[data.length() / 2 + data.length() % 2];
            byte[] pData1 = data.toString().getBytes();
            // The hex text is turned into BCD here; the device's 16-byte output is cut to its
            // first 8 bytes below.
            pData = BCDASCII.fromASCIIToBCD(pData1, 0, pData1.length, false);
            spdev.PedGetMac(62, pData.length, pData, mac, macMode);
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macOut, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, 8));
            return BCDHelper.bcdToString(macOut, 0, 8);
        }else{
            throw new Exception("Failed to load TAK");
        }

    }

	/**
	 * SM4 MAC计算
	 */
	@JavascriptInterface
	public String calcMACSM4ByArea(int area, int mkid, @NonNull String data, int macMode) throws Exception {

		// SM4 form of calcMACByArea: mode 3 uses macSM4(String, int) with 16-byte blocks, mode 4
		// becomes device mode 3, and the key chain comes from the SM4 loaders.
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		if(macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3 && macMode != 4){
            Exception e = new Exception("MAC加密模式错误");
			LogUtil.se(PinpadBinder.class, e);
            e = new Exception("MAC encryption mode error");
            LogUtil.se(PinpadBinder.class, e);
            throw new Exception("MAC encryption mode error");
        }

		if (!OwnerPermission(area, mkid, 4)) {
			LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
			LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}
		if (LoadTakSM4OfArea(area, mkid)) {
			//TAK加密
			if (macMode == 3) {
                try {
                    byte[] pMac;
                    pMac = macSM4(data, 63);
                    return BCDHelper.bcdToString(pMac, 0, pMac.length);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            if(macMode == 4){
                macMode = 3;
            }
            byte[] mac = new byte[16];
            byte[] macOut = new byte[8];
            byte[] pData = new byte[data.length() / 2 + data.length() % 2];
            byte[] pData1 = data.toString().getBytes();
            pData = BCDASCII.fromASCIIToBCD(pData1, 0, pData1.length, false);
            spdev.PedGetMac(62, pData.length, pData, mac, macMode);
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macOut, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, 8));
            return BCDHelper.bcdToString(macOut, 0, 8);

		} else {
			throw new Exception("Failed to load TAK");
		}

	}

    /**
     * 进行磁道DES加密，返回加密后的数据
     *
     * @param mkid     主密钥ID 范围[1,1000]
     * @param checkStr 需加密信息
     * @return 加密后数据
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, @NonNull String checkStr) throws Exception  {
        // Encrypts a track under the area's TEK after an owner check on type 6. '=' becomes 'D',
        // the length is prefixed, zeros pad to 16 hex characters, and PedDes mode 1 runs at index
        // 63. Example: "1234567890123456=2512" has 21 characters; "21" makes 23, 9 zeros make 32,
        // i.e. 16 bytes.
        validateNull(checkStr,"data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (OwnerPermission(area,mkid,6)) {
            byte[] srcData;
            byte[] destData;
            String trackValue = checkStr;
            int tempLen;
            if (LoadTekOfArea(area,mkid) == false) {
                throw new Exception("Failed to load TEK");
            }
            //此处TrackValue是对应磁道的值
            String inputstr = new StringBuilder().append("TrackValue length = ").append(trackValue.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr);
            SpFunctions SpFun = new SpFunctions();
            String srcData2 = trackValue.replace('=', 'D');//卡号和服务码之间是等号
            String inputstr2 = new StringBuilder().append("等号替换为D以后的数据srcData长度").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr2);
            String inputstr4 = new StringBuilder().append("The equal sign is replaced by the data srcData after D, length ").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr4);
            tempLen = srcData2.length();
            // Lengths over 50 get a 4-digit zero-filled prefix, e.g. 56 becomes "0056"; shorter
            // lengths are written as plain decimal, so 9 gives the single digit "9".
            if (tempLen > 50){
                String lenStr = AppUtil.fillZeroLeft(new StringBuilder().append(tempLen).toString(), 4);
                srcData2 = new StringBuilder().append(lenStr).append(srcData2).toString();
            } else{
                srcData2 = new StringBuilder().append(tempLen).append(srcData2).toString();
            }
            String inputstr5 = new StringBuilder().append("len:").append(tempLen).toString();
            LogUtil.si(PinpadBinder.class,inputstr5);
            String inputstr7 = new StringBuilder().append("加长度以后的数据srcData长度").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr7);
            String inputstr8 = new StringBuilder().append("Add length to the data srcData, length ").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr8);
            String str = "0000000000000000";
            if (srcData2.length() % 16 != 0) //不足16的倍数时补0
                {
                    srcData2 = srcData2 + str.substring(0, 16 - (srcData2.length() % 16));//补齐16字节
                }
            String inputstr9 = new StringBuilder().append("补0以后的数据srcData长度").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr9);
            String inputstr10 = new StringBuilder().append("Data srcData after 0, length ").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr10);

            srcData = srcData2.getBytes();
            byte[] trackBCD;
            trackBCD = new byte[srcData2.length() / 2 + (srcData2.length() % 2)];
            byte[] bcdData = BCDHelper.stringToBcd(srcData2, srcData2.length());
            inputstr = new StringBuilder().append("bcdData[").append(bcdData.length).append("]").toString();
            LogUtil.si(PinpadBinder.class,inputstr);

            destData = new byte[bcdData.length];

            SpFun.PedDes(63, bcdData.length, bcdData, destData, 1);

            String encData = new StringBuilder().append("磁道加密后的数据:").append(new String(destData)).toString();
            LogUtil.si(PinpadBinder.class,encData);
            String encData2 = new StringBuilder().append("Data after the magnetic track is encrypted:").append(new String(destData)).toString();
            LogUtil.si(PinpadBinder.class,encData2);
            inputstr = BCDHelper.hex2DebugHexString(destData, destData.length);
            LogUtil.si(PinpadBinder.class,inputstr);
            return BCDHelper.bcdToString(destData, 0, destData.length);
        } else{
            LogUtil.se(PinpadBinder.class,"用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class,"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
    }

    /**
     * 进行SM4加密
     *
     * @param mkid   主密钥ID [1,1000]
     * @param checkStr 加密信息
     * @return 加密后的数据
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, @NonNull String checkStr) throws Exception {
        // SM4 track form: '=' becomes 'D', an odd length gets a '0', and a single 16-byte block is
        // encrypted. With 17 or more bytes the block is the 16 bytes before the last one;
        // otherwise all but the last byte are copied and the rest stays 0xFF. Example: 20 bytes
        // use bytes 3 to 18; 10 bytes use bytes 0 to 8 plus 7 bytes of 0xFF. An empty track gives
        // a negative copy length and an exception.
        validateNull(checkStr,"data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (OwnerPermission(area,mkid,6)) {
            byte[] srcData;
            byte[] destData;
            String trackValue = checkStr;
            int tempLen;
            if (LoadTekSM4OfArea(area,mkid) == false) {
                throw new Exception("Failed to load TEK");
            }
            //此处TrackValue是对应磁道的值
            String inputstr = new StringBuilder().append("TrackValue length = ").append(trackValue.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr);
            SpFunctions SpFun = new SpFunctions();
            String srcData2 = trackValue.replace('=', 'D');//卡号和服务码之间是等号
            String inputstr2 = new StringBuilder().append("等号替换为D以后的数据srcData长度").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr2);
            String inputstr4 = new StringBuilder().append("The equal sign is replaced by the data srcData after D, length ").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr4);
            tempLen = srcData2.length();
            if (tempLen % 2 != 0){
                srcData2 = new StringBuilder().append(srcData2).append("0").toString();
                tempLen++;
            }
            String inputstr5 = new StringBuilder().append("len:").append(tempLen).toString();
            LogUtil.si(PinpadBinder.class,inputstr5);
            String inputstr7 = new StringBuilder().append("补0以后的数据srcData长度").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr7);
            String inputstr8 = new StringBuilder().append("Data srcData after 0, length ").append(srcData2.length()).toString();
            LogUtil.si(PinpadBinder.class,inputstr8);

            byte[] bcdData = BCDHelper.stringToBcd(srcData2, srcData2.length());
            inputstr = new StringBuilder().append("bcdData[").append(bcdData.length).append("]").toString();
            LogUtil.si(PinpadBinder.class,inputstr);

            int blockLen = 16;
            srcData = new byte[blockLen];
            BCDHelper.memset(srcData, (byte) 0xff, blockLen);

            if (bcdData.length >= blockLen + 1) {
                System.arraycopy(bcdData, bcdData.length - (blockLen + 1), srcData, 0, blockLen);
            } else {
                System.arraycopy(bcdData, 0, srcData, 0, bcdData.length - 1);
            }

            destData = new byte[blockLen];
            inputstr = new StringBuilder().append("enctrack length ").append(srcData.length).toString();
            LogUtil.si(PinpadBinder.class,inputstr);

            SpFun.PedDes(63, blockLen, srcData, destData, 1);

            inputstr = new StringBuilder().append("enCodeTrack ").append(BCDHelper.bcdToString(destData, 0, destData.length)).toString();
            LogUtil.si(PinpadBinder.class,inputstr);
            return BCDHelper.bcdToString(destData, 0, destData.length);
        } else{
            LogUtil.se(PinpadBinder.class,"用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class,"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
    }

    /**
     * 获取保护密钥kcv HEX string
     *
     * @return String
     */
    @JavascriptInterface
    public String getProtectKeyKcvStringByArea(int area) {
        // Reloads the TLK, then reads its KCV through PosSecurityManager with an 8-length check
        // buffer. The reload's result is not checked and any exception is only printed;
        // PedGetKcv's return alone picks between the hex string of len bytes and null.
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(0x02, 0x3d, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        } else {
            return null;
        }
    }

    /**
     * 获取保护密钥kcv   byte[]
     *
     * @return byte[]
     */
    @JavascriptInterface
    public byte[] getProtectKeyKcvBytesByArea(int area) {
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(0x02, 0x3d, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the whole buffer as is, without trimming to len as the String variant does.
        if (ret == 0)
            return posByteArray.buffer;
        else
            return null;
    }

    /**
     * 获取主密钥kcv    String
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return String
     */
    @JavascriptInterface
    public String getMainKeyKcvStringByArea(int area,int mkid) {
        // TMK form of the KCV getter: reloads the TMK and reads type 2, slot 0x3e; the same null
        // rules apply.
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTmkOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x02, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (ret == 0)
                return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
            else
                return null;
    }

    /**
     * 获取主密钥kcv   byte[]
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return byte[]
     */
    @JavascriptInterface
    public byte[] getMainKeyKcvBytesByArea(int area,int mkid) {
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {

            LoadTmkOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x02, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (ret == 0)
                return posByteArray.buffer;
            else
                return null;

    }

    /**
     * 获取mac密钥kcv    String
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return String
     */
    @JavascriptInterface
    public String getMacKeyKcvStringByArea(int area,int mkid) {
        // MAC key KCV getter: reloads the TAK chain and reads type 4, slot 0x3e; only PedGetKcv's
        // code decides the result.
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTakOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x04, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (ret == 0)
                return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
            else
                return null;

    }

    /**
     * 获取mac密钥kcv   byte[]
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return byte[]
     */
    @JavascriptInterface
    public byte[] getMacKeyKcvBytesByArea(int area,int mkid) {
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTakOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x04, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0)
            return posByteArray.buffer;
        else
            return null;
    }

    /**
     * 获取PIN密钥kcv   String
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return String
     */
    @JavascriptInterface
    public String getPinKeyKcvStringByArea(int area,int mkid) {
        // PIN key KCV getter: reloads the TPK chain and reads type 3, slot 0x3e. A TMK failure
        // inside the reload also reports -13 to the EMV core before the exception is swallowed
        // here.
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTpkOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x03, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (ret == 0)
                return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
            else
                return null;

    }



    /**
     * 获取PIN密钥kcv   byte[]
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return byte[]
     */
    @JavascriptInterface
    public byte[] getPinKeyKcvBytesByArea(int area,int mkid) {
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTpkOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x03, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == 0){
            return posByteArray.buffer;
        }
        else
            return null;


    }

    /**
     * 获取磁道密钥kcv   String
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return String
     */
    @JavascriptInterface
    public String getTDKeyKcvStringByArea(int area,int mkid) {
        // TD key KCV getter: reloads the TEK chain and reads type 6, slot 0x3e.
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTekOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x06, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (ret == 0)
                return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
            else
                return null;

    }

    /**
     * 获取磁道密钥kcv   byte[]
     *
     * @param mkid 主密钥ID 范围[1,1000]
     * @return byte[]
     */
    @JavascriptInterface
    public byte[] getTDKeyKcvBytesByArea(int area,int mkid) {
        int ret = -1;
        PedKcvInfo kcvInfo = new PedKcvInfo(0, new byte[]{0x08, 0, 0, 0, 0, 0, 0, 0, 0});
        PosByteArray posByteArray = new PosByteArray();
        try {
            LoadTekOfArea(area,mkid);
            ret = mPosSecManager.PedGetKcv(0x06, 0x3e, kcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0){
            return posByteArray.buffer;
        }

        else
            return null;

    }

    /**
     * 输入联机密码
     *
     * @param mkid            主密钥ID 范围[1,1000]
     * @param pan             消费卡号
     * @param pinLengthlimit PIN密码的长度的限定(pinLengthlimit = {4,5,6},possible pinLength:4 or 5 or 6)
     */
    @JavascriptInterface
    public void inputOnlinePinByArea(int area,int mkid, @NonNull String pan, @NonNull byte[] pinLengthlimit) throws Exception {
        // Uses a 60-second default timeout given in milliseconds.
        inputOnlinePinByArea(area,mkid, 60 * 1000, pan, pinLengthlimit);
    }

    /**
     * Starts online PIN entry under the area's TPK after an owner check on type 3. Timeout 0 or
     * below means 60000 ms; under 1000 is read as seconds, e.g. 30 gives 30000; 1000 and above
     * stays milliseconds. A refused owner or failed TPK load reports -13 to the EMV core and
     * throws. The result arrives through the listener or the system service broadcast.
     */
    public void inputOnlinePinByArea(int area,int mkid, int timeout, @NonNull String pan, @NonNull byte[] pinLengthlimit) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (timeout <= 0) {
            timeout = 60 * 1000;
        } else if (timeout < 1000) {
            timeout *= 1000;
        }
        if (OwnerPermission(area,mkid,3)) {
            int pinKeyId = 62;
            String pinLimitStr = "";
            if (LoadTpkOfArea(area,mkid) == false){
                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                throw new Exception("Load TPK failure");
            }
            LogUtil.si(PinpadBinder.class,"进入inputOnlinePin");
            String pinblockstr = new StringBuilder().append("panBlock为 ").append(maskDigits(pan)).toString();
            LogUtil.si(PinpadBinder.class,pinblockstr);
            String str_10 = new StringBuilder().append("timeout: ").append(timeout).toString();
            LogUtil.si(PinpadBinder.class,str_10);
            for (int i = 0; i < pinLengthlimit.length; i++) {
                pinLimitStr += pinLengthlimit[i];
                if (i < pinLengthlimit.length - 1) {
                    pinLimitStr += ',';
                }
            }
            // When the system property is "true", entry is delegated by broadcast: the receiver is
            // registered first so the reply is not missed, and the extras carry amount, PAN,
            // timeout, key index 63, length list, format "0" and the beep flag.
            if (AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
                LogUtil.si(PinpadBinder.class,"存在系统pinpad服务！！使用系统服务");
                LogUtil.si(PinpadBinder.class,"Exist pinpad system service!Use system services");
                this.pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);
                androidContext.registerReceiver(this.pinpadBroadcastReceiver, new IntentFilter("recvpinblock"));
                Intent intent = new Intent("startgetpinblock");
                intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
                intent.putExtra("panblock", pan);
                intent.putExtra("timeout", String.valueOf(timeout));
                intent.putExtra("tpkindex", String.valueOf(63));
                intent.putExtra("lenlimit", pinLimitStr);
                intent.putExtra("format", "0");
                intent.putExtra("beep",beep);
                androidContext.sendBroadcast(intent);
            } else {
                ListenerLock = false;
                isDukptKey = false;
                mPosSecManager.registerListener(pinEventListener);
                String str_12 = new StringBuilder().append("设置长度为 ").append(pinLimitStr).toString();
                LogUtil.si(PinpadBinder.class,str_12);
                String str_13 = new StringBuilder().append("Set length to ").append(pinLimitStr).toString();
                LogUtil.si(PinpadBinder.class,str_13);
                String str = new StringBuilder().append("设置卡号为 ").append(maskDigits(String.valueOf(mPosApp.mCurrTran.getCardNumber()))).toString();
                LogUtil.si(PinpadBinder.class,str);
                String str_2 = new StringBuilder().append("Set the card number as ").append(maskDigits(String.valueOf(mPosApp.mCurrTran.getCardNumber()))).toString();
                LogUtil.si(PinpadBinder.class,str_2);
                // PANs shorter than 13 are left-padded to 16 so the substring below stays in
                // range. Example: "12345" gets 11 zeros, "0000000000012345", and the next step
                // takes "000000001234".
                if (pan == null)
                {
                    pan = "0000000000000000";
                }
                else if (pan.length() < 13)
                {
                    pan = String.format(String.format("%%0%dd", new Object[] { Integer.valueOf(16 - pan.length())}), new Object[] { Integer.valueOf(0) }) + pan;
                }
                // 取卡号去掉校验位后的最右12位，左补0到16位
                pan = pan.substring(pan.length() - 13, pan.length() - 1);
                byte[] temppinBlock = new byte[24];
                int padLen = 16 - pan.length();
                for (int j = 0; j < padLen; j++) {
                    pan = new StringBuilder().append("0").append(pan).toString();
                }
                // The 24-byte block is 16 ASCII PAN digits followed by 8 zero bytes, the same
                // layout the other online PIN methods send.
                System.arraycopy(pan.getBytes(),0,temppinBlock,0, 16);
                System.arraycopy(new byte[8],0, temppinBlock, 16, 8);
                String pinkeyindexStr = new StringBuilder().append("pinkeyindex = ").append(pinKeyId).toString();
                LogUtil.si(PinpadBinder.class,pinkeyindexStr);
                int ret =  mPosSecManager.PedGetPinBlock(1, pinKeyId, 0, timeout, temppinBlock, pinLimitStr);
                String str_3 = new StringBuilder().append("setPinLengthLimit iRet = ").append(ret).toString();
                LogUtil.si(PinpadBinder.class,str_3);
            }
        }
        else{
            LogUtil.se(PinpadBinder.class,"用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class,"Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }

    }
    
    /**
     * 输入联机密码  (SM4）
     *
     * @param mkid            主密钥ID 范围[1,1000]
     * @param pan             消费卡号
     * @param pinLengthlimit PIN密码的长度的限定(pinLengthlimit = {4,5,6},possible pinLength:4 or 5 or 6)
     */
    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area,int mkid, @NonNull String pan, @NonNull byte[] pinLengthlimit) throws Exception {
        inputOnlinePinSM4ByArea(area,mkid, 60 * 1000, pan, pinLengthlimit);
    }

    /**
     * Keeps the last four characters and stars the rest: "1234567890" becomes "******7890"; values
     * of four or fewer characters are returned whole, and null becomes the text "null".
     */
    private static String maskDigits(String value) {
        if (value == null) {
            return "null";
        }
        int keep = Math.min(4, value.length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - keep)).toString();
    }


    /**
     * @brief 使用SM4明文TPK进行联机PIN输入
     *
     * @param area      区域
     * @param mkid      主密钥索引
     * @param timeout   超时时间
     * @param panBlock  卡号
     * @param pinLimit  允许的PIN长度
     */
    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, @NonNull String panBlock, @NonNull byte[] pinLimit) throws Exception{
        // SM4 form of online PIN entry. A negative timeout becomes 60000 ms, but 0 stays 0 because
        // 0 * 1000 = 0; values under 1000 are seconds. A refused owner or failed TPK load throws
        // without reporting -13, and the PAN block is built as in inputOnlinePinByArea.
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if(timeout < 0){
            timeout = 60000;
        }else if(timeout < 1000){
            // small values are seconds, convert to milliseconds
            timeout *= 1000;
        }
        if(!OwnerPermission(area, mkid, 3)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if(!LoadTpkSM4OfArea(area, mkid)){
            throw new Exception("Load TPK failure");
        }
        LogUtil.si(PinpadBinder.class, "进入inputOnlinePinSM4ByArea");
        LogUtil.si(PinpadBinder.class, "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(PinpadBinder.class, "panBlock为 " + panBlock);
        LogUtil.si(PinpadBinder.class, "panBlock is " + panBlock);
        LogUtil.si(PinpadBinder.class, "timeout: " + timeout);
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String pinLenStr = "";
        for(int i = 0; i < pinLimit.length; i++){
            pinLenStr += pinLimit[i];
            if(i < pinLimit.length - 1){
                pinLenStr += ",";
            }
        }
        LogUtil.si(PinpadBinder.class, "设置长度为 " + pinLenStr);
        LogUtil.si(PinpadBinder.class, "Set length to " + pinLenStr);
        LogUtil.si(PinpadBinder.class, "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(PinpadBinder.class, "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        if(panBlock == null){
            panBlock = "0000000000000000";
        }else if(panBlock.length() < 13){
            panBlock = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0) + panBlock;
        }
        // 12 rightmost PAN digits without the check digit, left-padded with zeros to 16
        String pan = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        byte[] panBytes = new byte[24];
        int padLen = 16 - pan.length();
        for(int i = 0; i < padLen; i++){
            pan = "0" + pan;
        }
        System.arraycopy(pan.getBytes(), 0, panBytes, 0, 16);
        System.arraycopy(new byte[8], 0, panBytes, 16, 8);
        LogUtil.si(PinpadBinder.class, "pinkeyindex = " + 62);
        int iRet = mPosSecManager.PedGetPinBlock(1, 62, 0, timeout, panBytes, pinLenStr);
        LogUtil.si(PinpadBinder.class, "setPinLengthLimit iRet = " + iRet);
    }
    
    /**
     * @param areaIndex  区域
     * @param keyId     主密钥地址
     * @param keyType   密钥类型
     * @param pkgname   应用包名
     * @return           返回结果
     * @brief 添加密钥所有者
     *
     */
    @JavascriptInterface
    public boolean addKeyOwner(int areaIndex, int keyId, int keyType, @NonNull String pkgname) throws Exception{
        // Adds a package to a key's owner list, creating the list when none exists; a package
        // already listed is not added twice. The list is stored under getKeyIndex for the given
        // key type, the same index OwnerPermission reads.
        validateNull(pkgname, "ownerPackName");
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(keyId, "mkid", 1);
        validateMaxNumber(keyId, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<String> ownerStringList = KeyTools.GetKeyOwnerStringList(getKeyIndex(areaIndex, keyType, keyId), keyType);
        if (ownerStringList != null) {
            if (!ownerStringList.contains(pkgname)){
                ownerStringList.add(pkgname);
            }
        } else {
            ownerStringList = new ArrayList<String>();
            ownerStringList.add(pkgname);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(areaIndex, keyType, keyId), keyType, ownerStringList);
    }

    /**
     * @param areaIndex  区域
     * @param keyId     主密钥地址
     * @param keyType   密钥类型
     * @param pkgname   应用包名
     * @return           返回结果
     * @brief 删除KeyOwner
     *
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int areaIndex, int keyId, int keyType, @NonNull String pkgname) throws Exception{
        // Removes one occurrence of the package and saves the list; with no stored list there is
        // nothing to remove and true is returned.
        validateNull(pkgname, "ownerPackName");
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(keyId, "mkid", 1);
        validateMaxNumber(keyId, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<String> ownerStringList = KeyTools.GetKeyOwnerStringList(getKeyIndex(areaIndex, keyType, keyId), keyType);
        if (ownerStringList != null) {
            LogUtil.si(PinpadBinder.class, "删除之前的owner " + ownerStringList.toString());
            LogUtil.si(PinpadBinder.class, "Delete the previous owner " + ownerStringList.toString());
            ownerStringList.remove(pkgname);
            LogUtil.si(PinpadBinder.class, "删除之后的owner " + ownerStringList.toString());
            LogUtil.si(PinpadBinder.class, "The owner after the deletion " + ownerStringList.toString());
            return KeyTools.SaveKeyOwner(getKeyIndex(areaIndex, keyType, keyId), keyType, ownerStringList);
        }
        return true;
    }

    /**
     * PED key type under which a work key's owners are saved: 1 PIN key 3, 2 TD key 6, 3 MAC key
     * 4; other values as given.
     */
    private static int pedKeyType(int keyType) {
        switch (keyType) {
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 4;
            default:
                return keyType;
        }
    }

    /**
     * @param areaIndex  区域
     * @param keyId     主密钥地址
     * @param keyType   密钥类型
     * @return           权限状态
     * @brief 主密钥权限判断
     *
     */
    @JavascriptInterface
    public boolean OwnerPermission(int areaIndex, int keyId, int keyType) throws Exception{
        // An absent or empty owner list allows everyone; otherwise the current app's package must
        // be listed. The first area key load by a package therefore restricts that key to it until
        // others are added.
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(keyId, "mkid", 1);
        validateMaxNumber(keyId, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<String> ownerStringList = KeyTools.GetKeyOwnerStringList(getKeyIndex(areaIndex, keyType, keyId), keyType);
        if(ownerStringList != null && ownerStringList.size() > 0 && !ownerStringList.contains(GlobalTransData.getInstance().appPackageName)){
            LogUtil.si(PinpadBinder.class, "[area] " + areaIndex + " [mkid] " + keyId + " [keyType] " + keyType + "密钥owner设置，不包含" + GlobalTransData.getInstance().appPackageName);
            LogUtil.si(PinpadBinder.class, "[area] " + areaIndex + " [mkid] " + keyId + " [keyType] " + keyType + "Key owner setup，exclude" + GlobalTransData.getInstance().appPackageName);
            return false;
        }
        return true;
    }
    
    /**
     * @return 导入dukpt Tlk密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull String tlk) throws Exception{
        // Writes the DUKPT TLK into type 1, slot 1 in plain form. Code 65223, which the log says
        // means a TLK is already present, triggers format(), erasing all device keys and persisted
        // key files, and then the same write again; each further 65223 repeats that. Exceptions
        // from format other than RemoteException propagate.
        LogUtil.si(PinpadBinder.class,"loadDukptTLK");
        validateNull(tlk, "tlk");
        byte[] tlkByte = BCDHelper.stringToBcd(tlk, tlk.length());
        int iRet = LoadKeyI(0, 0, 1, 1, tlkByte.length, tlkByte, 0, new byte[5]);
        LogUtil.si(PinpadBinder.class, "loadDukptTLK [ret] = " + iRet);
        if(iRet == 0){
            return true;
        }else if(iRet == 65223){
            LogUtil.si(PinpadBinder.class, "原来设备存在TLK，准备执行format操作");
            LogUtil.si(PinpadBinder.class, "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else {
            return false;
        }
    }

    /**
     * @return 导入dukpt Tlk密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull byte[] tlk) throws Exception{
        // Byte form of loadDukptTLK with the same 65223 handling.
        LogUtil.si(PinpadBinder.class,"loadDukptTLK");
        validateNull(tlk, "tlk");
        int iRet = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, new byte[5]);
        LogUtil.si(PinpadBinder.class, "loadDukptTLK [ret] = " + iRet);
        if(iRet == 0){
            return true;
        }else if(iRet == 65223){
            LogUtil.si(PinpadBinder.class, "原来设备存在TLK，准备执行format操作");
            LogUtil.si(PinpadBinder.class, "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else {
            return false;
        }
    }

    /**
     * @return 导入dukpt Tik密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int tikIndex, @NonNull String TIKValue, @NonNull String KSN , String TIKCheckValue) throws Exception{
        // Writes an initial key of 8 or 16 bytes with the KSN, passing 1 as the second PedWriteTIK
        // argument where loadDukptTIK passes 0. Without a check value, mode 0 with a 5-byte zero
        // buffer is sent; with one, mode 1 and a length-prefixed buffer. The KSN length is not
        // checked here.
        LogUtil.si(PinpadBinder.class,"loadDukptTIK");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        byte[] tikvalue = BCDHelper.stringToBcd(TIKValue, TIKValue.length());
        if(tikvalue.length != 8 && tikvalue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksn = BCDHelper.stringToBcd(KSN, KSN.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        if(TIKCheckValue == null){
            LogUtil.si(PinpadBinder.class,"不校验kcv");
            LogUtil.si(PinpadBinder.class,"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(tikIndex, 1, tikvalue.length, tikvalue, ksn, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }else{
            LogUtil.si(PinpadBinder.class, "校验kcv");
            LogUtil.si(PinpadBinder.class, "Check KCV");
            kcvInfo.checkMode = 1;
            byte[] writebuf = BCDHelper.stringToBcd(TIKCheckValue, TIKCheckValue.length());
            kcvInfo.checkBuf = new byte[writebuf.length + 1];
            kcvInfo.checkBuf[0] = (byte) writebuf.length;
            System.arraycopy(writebuf, 0, kcvInfo.checkBuf, 1, writebuf.length);
            ret = mPosSecManager.PedWriteTIK(tikIndex, 1, tikvalue.length, tikvalue, ksn, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }
        if(ret == 0){
            return true;
        }
        return false;
    }
    /**
     * @return 导入dukpt Tik密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int tikIndex, @NonNull byte[] TIKValue, @NonNull byte[] KSN , byte[] TIKCheckValue) throws Exception{
        // Byte form of loadDukptEncTIK; the check value is prefixed with its length as in the
        // String form.
        LogUtil.si(PinpadBinder.class,"loadDukptTIK");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        if(TIKValue.length != 8 && TIKValue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        if(TIKCheckValue == null){
            LogUtil.si(PinpadBinder.class,"不校验kcv");
            LogUtil.si(PinpadBinder.class,"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(tikIndex, 1, TIKValue.length, TIKValue, KSN, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }else{
            LogUtil.si(PinpadBinder.class, "校验kcv");
            LogUtil.si(PinpadBinder.class, "Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[TIKCheckValue.length + 1];
            kcvInfo.checkBuf[0] = (byte) TIKCheckValue.length;
            System.arraycopy(TIKCheckValue, 0, kcvInfo.checkBuf, 1, TIKCheckValue.length);
            ret = mPosSecManager.PedWriteTIK(tikIndex, 1, TIKValue.length, TIKValue, KSN, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }
        if(ret == 0){
            return true;
        }
        return false;
    }
    /**
     * @return 导入dukpt Tik密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int tikIndex, @NonNull String TIKValue, @NonNull String KSN , String TIKCheckValue) throws Exception{
        // Same as loadDukptEncTIK but passes 0 as the second PedWriteTIK argument.
        LogUtil.si(PinpadBinder.class,"loadDukptTIK");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        byte[] tikvalue = BCDHelper.stringToBcd(TIKValue, TIKValue.length());
        if(tikvalue.length != 8 && tikvalue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksn = BCDHelper.stringToBcd(KSN, KSN.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        if(TIKCheckValue == null){
            LogUtil.si(PinpadBinder.class,"不校验kcv");
            LogUtil.si(PinpadBinder.class,"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(tikIndex, 0, tikvalue.length, tikvalue, ksn, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }else{
            LogUtil.si(PinpadBinder.class, "校验kcv");
            LogUtil.si(PinpadBinder.class, "Check KCV");
            kcvInfo.checkMode = 1;
            byte[] writebuf = BCDHelper.stringToBcd(TIKCheckValue, TIKCheckValue.length());
            kcvInfo.checkBuf = new byte[writebuf.length + 1];
            kcvInfo.checkBuf[0] = (byte) writebuf.length;
            System.arraycopy(writebuf, 0, kcvInfo.checkBuf, 1, writebuf.length);
            ret = mPosSecManager.PedWriteTIK(tikIndex, 0, tikvalue.length, tikvalue, ksn, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }
        if(ret == 0){
            return true;
        }
        return false;
    }
    
    /**
     * @return 导入dukpt Tik密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int tikIndex, @NonNull byte[] TIKValue, @NonNull byte[] KSN , byte[] TIKCheckValue) throws Exception{
        // Byte form of loadDukptTIK with the same check-value framing.
        LogUtil.si(PinpadBinder.class,"loadDukptTIK");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        if(TIKValue.length != 8 && TIKValue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        if(TIKCheckValue == null){
            LogUtil.si(PinpadBinder.class,"不校验kcv");
            LogUtil.si(PinpadBinder.class,"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(tikIndex, 0, TIKValue.length, TIKValue, KSN, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }else{
            LogUtil.si(PinpadBinder.class, "校验kcv");
            LogUtil.si(PinpadBinder.class, "Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[TIKCheckValue.length + 1];
            kcvInfo.checkBuf[0] = (byte) TIKCheckValue.length;
            System.arraycopy(TIKCheckValue, 0, kcvInfo.checkBuf, 1, TIKCheckValue.length);
            ret = mPosSecManager.PedWriteTIK(tikIndex, 0, TIKValue.length, TIKValue, KSN, kcvInfo);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
        }
        if(ret == 0){
            return true;
        }
        return false;
    }
    
    /**
     * @return 导入dukpt Tik明文密钥  结果
     */
    public boolean loadDukptTIKByBDK(int tikIndex, @NonNull byte[] TIKValue, @NonNull byte[] KSN) throws Exception{
        // Treats the given key as a BDK: DukptBDK2IPEK derives a 16-byte key from it and the KSN,
        // which is then written without a check value. A null derivation gives false; a BDK not 8
        // or 16 bytes or a KSN under 8 bytes throws.
        LogUtil.si(PinpadBinder.class,"loadDukptTIKByBDK byte[]");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        if(TIKValue.length != 8 && TIKValue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        byte[] bdk = TIKValue;
        byte[] ipek = DukptBDK2IPEK(bdk, KSN);
        if(ipek == null){
            return false;
        }
        LogUtil.si(PinpadBinder.class, "ipek length:" + ipek.length);
        LogUtil.si(PinpadBinder.class, "Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(tikIndex, 0, ipek.length, ipek, KSN, kcvInfo);
        LogUtil.si(PinpadBinder.class, "ret = " + ret);
        if(ret == 0){
            return true;
        }
        return false;
    }
    
    /**
     * @return 导入dukpt Tik明文密钥  结果
     */
    @JavascriptInterface
    public boolean loadDukptTIKByBDK(int tikIndex, @NonNull String TIKValue, @NonNull String KSN) throws Exception{
        // String form: both hex inputs are parsed before the same derivation and write.
        LogUtil.si(PinpadBinder.class,"loadDukptTIKByBDK str");
        validateNull(TIKValue, "tik");
        validateNull(KSN, "ksn");
        byte[] tikvalue = BCDHelper.stringToBcd(TIKValue, TIKValue.length());
        if(tikvalue.length != 8 && tikvalue.length != 16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksn = BCDHelper.stringToBcd(KSN, KSN.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = 0;
        byte[] bdk = tikvalue;
        byte[] ipek = DukptBDK2IPEK(bdk, ksn);
        if(ipek == null){
            return false;
        }
        LogUtil.si(PinpadBinder.class, "ipek length:" + ipek.length);
        LogUtil.si(PinpadBinder.class, "Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(tikIndex, 0, ipek.length, ipek, ksn, kcvInfo);
        LogUtil.si(PinpadBinder.class, "ret = " + ret);
        if(ret == 0){
            return true;
        }
        return false;
    }

    /**
     * DUKPT online PIN entry. isDukptKey is set so onPedPinBlockRet passes the block through raw.
     * The timeout is always multiplied by 1000, so it must be given in seconds: 60 gives 60000 ms.
     * The PAN block is built as in the other online PIN methods.
     */
    @JavascriptInterface
    public void inputOnlinePinDukpt(int groupId,
                                    final int fmt,
                                    final int timeout,
                                    @NonNull String panBlock,
                                    @NonNull byte[] lenLimit) throws Exception {
        LogUtil.si(PinpadBinder.class,"进入inputOnlinePinDukpt");
        LogUtil.si(PinpadBinder.class,"grpid " + groupId);
        LogUtil.si(PinpadBinder.class,"fmt " + fmt);
        LogUtil.si(PinpadBinder.class,"timeout " + timeout);
        LogUtil.si(PinpadBinder.class,"panBlock " + panBlock);

        validateNull(lenLimit,"lenLimit");
        ListenerLock=false;
        isDukptKey=true;
        String lenlimit = "";
        LogUtil.si(PinpadBinder.class,"lenLimit " + BCDHelper.bcdToString(lenLimit,0,lenLimit.length));
        mPosSecManager.registerListener(pinEventListener);

        // comma separated list of the allowed pin lengths
        for (int i = 0; i < lenLimit.length; i++) {
            lenlimit = lenlimit + lenLimit[i];
            if (i<lenLimit.length-1){
                lenlimit = lenlimit + ',';
            }
        }

        if (panBlock == null) {
            panBlock = "0000000000000000";
        } else if (panBlock.length() < 13) {
            panBlock = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0) + panBlock;
        }

        // 12 rightmost pan digits without the check digit
        String data = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);

        byte[] tarRandomData = new byte[24];

        int padLen = 16 - data.length();
        for (int i = 0; i < padLen; i++) {
            data = '0' + data;
        }

        System.arraycopy(data.getBytes(), 0, tarRandomData, 0, 16);
        System.arraycopy(new byte[8], 0, tarRandomData, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(2,
                groupId,
                fmt,
                timeout * 1000,
                tarRandomData,
                lenlimit);
        LogUtil.si(PinpadBinder.class,"PedGetPinBlock iRet = " + iRet);
    }


    /**
     * Passes straight to the security manager; the MAC and tag land in the PosByteArray arguments
     * and the device code is returned.
     */
    @JavascriptInterface
    public int calMacForDukpt(int iGroupIdx,
                              int iRdKey,
                              byte[] pInData,
                              PosByteArray pTag,
                              PosByteArray pOutData) {
        LogUtil.si(PinpadBinder.class,"进入calMacForDukpt:"+ BCDHelper.bcdToString(pInData,0,pInData.length));

        return mPosSecManager.PedGetMacDukpt(iGroupIdx,iRdKey,pInData,pTag,pOutData);
    }

    /**
     * A null IV becomes 16 zero bytes. The manager call takes pTag before pOutData, the reverse of
     * this method's parameter order.
     */
    @JavascriptInterface
    public int calDesForDukpt(int iGroupIdx,
                              int iEncryptType,
                              byte[] pIV,
                              int iOffset,
                              @NonNull byte[] pInData,
                              PosByteArray pOutData,
                              PosByteArray pTag) {
        LogUtil.si(PinpadBinder.class,"进入calDesForDukpt:"+ BCDHelper.bcdToString(pInData,0,pInData.length));
        if( pIV == null)
        {
            pIV = new byte[16];
        }
        return mPosSecManager.PedDukptDes(iGroupIdx, iEncryptType, pIV, iOffset, pInData, pTag, pOutData);
    }

    /**
     * Fills pOutKsn with the group's KSN and returns the device code.
     */
    @JavascriptInterface
    public int getKsnForNextTime(int iGroupIdx,PosByteArray pOutKsn) {
        LogUtil.si(PinpadBinder.class,"进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(iGroupIdx,pOutKsn);
    }

    /**
     * Returns the device code for the counter increase.
     */
    @JavascriptInterface
    public int IncreaseKsn(int iGroupIdx) {
        LogUtil.si(PinpadBinder.class,"进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(iGroupIdx);
    }



    /**
     * Stores the flag only; it is read when inputOnlinePinByArea delegates to the system service.
     */
    @JavascriptInterface
    public void setPinpadBeep(boolean enable) {
        this.beep = enable;
    }

    /**
     * Copies the given file to a fixed path on external storage as beep.wav and logs whether it
     * now exists; copy failures surface as IOException.
     */
    @JavascriptInterface
    public void setPinpadClickBeepAssert(@NonNull String path) throws IOException {
        FileOperate.copyFileToSD(this.androidContext, path, "/sdcard/pinpadService/raw/", "beep.wav");
        LogUtil.si(PinpadBinder.class,"Click文件是否存在"+new File("/sdcard/pinpadService/raw/beep.wav").exists());
        LogUtil.si(PinpadBinder.class,"Is it The Click file exists "+new File("/sdcard/pinpadService/raw/beep.wav").exists());
    }

    /**
     * Same copy as setPinpadClickBeepAssert, saved as voice.wav.
     */
    @JavascriptInterface
    public void setPinpadVoiceAssert(@NonNull String path) throws IOException {
        FileOperate.copyFileToSD(this.androidContext, path, "/sdcard/pinpadService/raw/", "voice.wav");
        LogUtil.si(PinpadBinder.class,"Click文件是否存在"+new File("/sdcard/pinpadService/raw/voice.wav").exists());
        LogUtil.si(PinpadBinder.class,"Is it The Click file exists "+new File("/sdcard/pinpadService/raw/voice.wav").exists());
    }

    /**
     * Generates a 2048-bit RSA pair for index 0 to 20, saving the private key's PKCS#8 encoding
     * under type 18 and the public key's X.509 encoding under type 17, the forms getPrivateKey and
     * getPublicKey parse. Existing keys at that index are overwritten, private first.
     */
    @JavascriptInterface
    public void GenerateRsaKeyPair(int rsaIndex) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048,new SecureRandom()); //初始化密钥对生成器
        KeyPair keyPair = keyGen.genKeyPair();
        KeyPair keys = keyPair;
        byte[] RSA_PUB_Data = keys.getPublic().getEncoded();
        byte[] RSA_PRI_Data = keys.getPrivate().getEncoded();
        LogUtil.si(PinpadBinder.class,"rsa publickey format:"+keys.getPublic().getFormat()+
                " alg:"+keys.getPublic().getAlgorithm());
        LogUtil.si(PinpadBinder.class,"rsa privatekey format:"+keys.getPrivate().getFormat()+
                " alg:"+keys.getPrivate().getAlgorithm());
        LogUtil.si(PinpadBinder.class,"generate rsa publickey:"+BCDHelper.bcdToString(RSA_PUB_Data,0,RSA_PUB_Data.length));

        KeyTools.SaveKey(rsaIndex,18,RSA_PRI_Data);
        KeyTools.SaveKey(rsaIndex,17,RSA_PUB_Data);
    }

    /**
     * Deletes both halves of the pair at that index.
     */
    @JavascriptInterface
    public void removeRSAKey(int rsaIndex) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        KeyTools.DeleteKey(rsaIndex,18);
        KeyTools.DeleteKey(rsaIndex,17);
    }

    /**
     * Stores raw certificate bytes under type 19, index 0 to 20; no parsing is done.
     */
    @JavascriptInterface
    public boolean storeCertificate(int certIndex, @NonNull byte[] certData) throws Exception {
        validateMinNumber(certIndex,"certIndex",0);
        validateMaxNumber(certIndex,"certIndex",20);
        validateNull(certData, "certData");
        return KeyTools.SaveKey(certIndex,19,certData);
    }

    @JavascriptInterface
    public byte[] getCertificate(int certIndex) throws Exception {
        validateMinNumber(certIndex,"certIndex",0);
        validateMaxNumber(certIndex,"certIndex",20);
        return KeyTools.GetKeyBytes(certIndex,19);
    }

    /**
     * Any range or read error is printed and gives null.
     */
    @JavascriptInterface
    public byte[] getRsaPublicKey(int rsaIndex) {
        try {
            validateMinNumber(rsaIndex,"rsa index",0);
            validateMaxNumber(rsaIndex,"rsa index",20);
            return KeyTools.GetKeyBytes(rsaIndex,17);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public void setRsaAlgPaddingMode(@NonNull String paddingMode) throws Exception {
        validateNull(paddingMode,"alg and padding mode");
        this.AlgPaddingMode = paddingMode;
    }

    /**
     * Loads the type 17 key for the index and encrypts; any failure, including a missing or
     * unparsable key, yields null.
     */
    @JavascriptInterface
    public byte[] encrypByRsaPub(int rsaIndex,@NonNull  byte[] plantext) {
        try {
            validateMinNumber(rsaIndex,"rsa index",0);
            validateMaxNumber(rsaIndex,"rsa index",20);
            byte[] key= KeyTools.GetKeyBytes(rsaIndex,17);
            PublicKey keys = getPublicKey(key);
            return encryptByRSA(keys, plantext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as encrypByRsaPub but with the private key from type 18.
     */
    @JavascriptInterface
    public byte[] encrypByRsaPri(int rsaIndex,@NonNull  byte[] plantext) {
        try {
            validateMinNumber(rsaIndex,"rsa index",0);
            validateMaxNumber(rsaIndex,"rsa index",20);
            byte[] key=KeyTools.GetKeyBytes(rsaIndex,18);
            PrivateKey keys = getPrivateKey(key);
            return encryptByRSA(keys, plantext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with the public key from type 17; failures give null.
     */
    @JavascriptInterface
    public byte[] decryptByRsaPub(int rsaIndex,@NonNull  byte[] encrypeddata) {
        try {
            validateMinNumber(rsaIndex,"rsa index",0);
            validateMaxNumber(rsaIndex,"rsa index",20);
            byte[] key= KeyTools.GetKeyBytes(rsaIndex,17);
            PublicKey keys = getPublicKey(key);
            return decryptByRSA(keys, encrypeddata);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with the private key from type 18; failures give null, which the load-protect-key
     * callers turn into a validateNull error.
     */
    @JavascriptInterface
    public byte[] decryptByRsaPri(int rsaIndex,@NonNull  byte[] encrypeddata) {
        try {
            validateMinNumber(rsaIndex,"rsa index",0);
            validateMaxNumber(rsaIndex,"rsa index",20);
            byte[] key=KeyTools.GetKeyBytes(rsaIndex,18);
            PrivateKey keys = getPrivateKey(key);
            return decryptByRSA(keys, encrypeddata);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with the stored private key and loads the plaintext bytes, as hex, as the area's
     * TLK. Index and area are only checked for their minimum here; decryptByRsaPri rejects indexes
     * over 20 by returning null, and loadProtectKeyByArea rejects area 0.
     */
    @JavascriptInterface
    public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedData,int destArea) throws Exception {
        LogUtil.si(PinpadBinder.class,"decryptByRsaPriAndLoadProtectKeyByArea");
        LogUtil.si(PinpadBinder.class,"rsaIndex="+rsaIndex+" encryptedData=" + BCDHelper.bcdToString(encryptedData,0, encryptedData.length)+" area="+destArea);
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMinNumber(destArea,"area",0);
        validateNull(encryptedData,"encryptedData");

        byte[]decData=decryptByRsaPri(rsaIndex,encryptedData);
        validateNull(decData,"decryptByRsaPri data");
        return loadProtectKeyByArea(destArea,BCDHelper.bcdToString(decData,0,decData.length));
    }

    @JavascriptInterface
    public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex, byte[] encryptedData, int destArea, int decryptedIndexStart, int decryptedIndexEnd) throws Exception {
        LogUtil.si(PinpadBinder.class,"decryptByRsaPriAndLoadProtectKeyByArea");
        LogUtil.si(PinpadBinder.class,"rsaIndex="+rsaIndex+" encryptedData=" + BCDHelper.bcdToString(encryptedData,0, encryptedData.length)+" area="+destArea+" decryptedIndexStart="+decryptedIndexStart+" decryptedIndexEnd="+decryptedIndexEnd);
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMinNumber(destArea,"area",0);
        validateNull(encryptedData,"encryptedData");
        validateMinNumber(decryptedIndexStart,"decryptedIndexStart",0);
        validateMinNumber(decryptedIndexEnd,"decryptedIndexEnd",0);
        validateMinNumber(decryptedIndexEnd,"decryptedIndexEnd",decryptedIndexStart);

        // Takes bytes from start up to end, exclusive. Example: start 2, end 18 copies 16 bytes,
        // i.e. a 32-character key; an end beyond the decrypted length makes the copy throw.
        byte[]decData=new byte[decryptedIndexEnd-decryptedIndexStart];
        byte[]tmp=decryptByRsaPri(rsaIndex,encryptedData);
        validateNull(tmp,"decryptByRsaPri data");
        System.arraycopy(tmp,decryptedIndexStart,decData,0,decryptedIndexEnd-decryptedIndexStart);
        return loadProtectKeyByArea(destArea,BCDHelper.bcdToString(decData,0,decData.length));
    }

    /**
     * Signs the UTF-8 bytes of the text with the type 18 private key; a missing key reaches
     * initSign as null and throws.
     */
    public byte[] signBySha256WithRsa(int rsaIndex, String signdata) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);

        Signature instance=Signature.getInstance("SHA256withRSA");
        instance.initSign(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex,18)));
        instance.update(signdata.getBytes("UTF-8"));
        return instance.sign();
    }

    /**
     * Verifies against the UTF-8 bytes of the text with the type 17 public key.
     */
    public boolean verifySignBySha256WithRsa(int rsaIndex,byte[] signature, String data) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        Signature instance=Signature.getInstance("SHA256withRSA");
        instance.initVerify(getPublicKey(KeyTools.GetKeyBytes(rsaIndex,17)));
        instance.update(data.getBytes("UTF-8"));
        return instance.verify(signature);
    }

    /**
     * pin_entry_type is used as the area. Type 1 is looked up by area alone, so keyIndex is
     * ignored; types 2 to 6 and 9 go through getKeyIndex. Other types, and any lookup or range
     * exception, report false.
     */
    public boolean KeyExists(int pin_entry_type, int keyIndex, int key_type) {
        String key = null;
        switch (key_type) {
            case 1: //TlK key
                try{
                    key = KeyTools.GetKeyString(pin_entry_type, 1);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try{
                    key = KeyTools.GetKeyString(getKeyIndex(pin_entry_type, 2, keyIndex), 2);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                try {
                    key = KeyTools.GetKeyString(getKeyIndex(pin_entry_type, key_type, keyIndex), key_type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;

        }
        if(key != null){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Checks for a TLK in the given area; keyIndex 0 is ignored for type 1.
     */
    public boolean KeyTlkExists(int pin_entry_type) {
        return KeyExists(pin_entry_type, 0, 1);
    }

    /**
     * Saves the bytes as given; getPublicKey later expects an X.509 encoding such as
     * covertPublicKey returns.
     */
    public boolean loadRsaPublicKey(int rsaIndex,byte[] pubkey) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        try {
            return KeyTools.SaveKey(rsaIndex,17,pubkey);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 由公钥模数和指数生成编码后的公钥 字符串形式
     * hexModulus 公钥模数
     * postivePublicExponent 公钥指数
     * */
    public byte [] covertPublicKey(String hexModulus,String postivePublicExponent) {
        // Parses both values as hex, e.g. exponent "010001" is 65537, and returns the X.509
        // encoding. Bad key values give null; a non-hex string throws NumberFormatException, which
        // is not caught.
        try {
            BigInteger modulus = new BigInteger(hexModulus, 16);
            BigInteger publicExponent = new BigInteger(postivePublicExponent, 16);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 由公钥模数和指数生成编码后的公钥 byte数组形式
     * modulusData 公钥模数
     * exponentData 公钥指数
     * */
    public byte [] covertPublicKey(byte[] modulusData,byte[] exponentData) {
        // BigInteger(byte[]) reads two's complement, so a modulus whose first byte is 0x80 or
        // higher is negative unless a zero byte leads it. {0x01, 0x00, 0x01} gives exponent 65537.
        try {
            BigInteger modulus = new BigInteger(modulusData);
            BigInteger publicExponent = new BigInteger(exponentData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a plaintext TMK at device index 1. On success it reports write result 0, creates the
     * upload file and broadcasts; on failure it reports 2 and returns false. Nothing is saved
     * through KeyTools.SaveKey, so the area loaders do not see this key.
     */
    @JavascriptInterface
    public boolean loadMainKey(@NonNull String maintext) throws Exception {
        LogUtil.si(PinpadBinder.class,"loadMainKey");
        validateW9110();
        if (maintext != null) {
            byte[] maincode = new byte[maintext.length() / 2 + (maintext.length() % 2)];
            maincode = BCDHelper.stringToBcd(maintext, maintext.length());
            int iresult = spdev.PedWriteTMK(maincode, 1, maincode.length);
            if(iresult != 0){
                LogUtil.si(PinpadBinder.class,"Failed to load the primary key");
                try{
                    mPosSecManager.SysSetWriteKeyResult(2);// 写失败
                }catch(Exception ex){

                }
                return false;
            }else{
                try{
                    mPosSecManager.SysSetWriteKeyResult(0);// 写成功
                }catch(Exception ex){

                }
                KeyTools.SaveUploadKeyFile(1, 2, 0, 0, maintext,1);
            }
            sTlk();
            return true;
        } else {
            throw new Exception("The key cannot be null");
        }
    }

    /**
     * Same write at the given index, with the write-result reports but without the upload file or
     * broadcast.
     */
    @JavascriptInterface
    public boolean loadMainKey(int mainIdx, @NonNull String maintext) throws Exception {
        LogUtil.si(PinpadBinder.class,"loadMainKey");
        validateW9110();
        if (maintext != null) {
            byte[] maincode = new byte[maintext.length() / 2 + (maintext.length() % 2)];
            maincode = BCDHelper.stringToBcd(maintext, maintext.length());
            LogUtil.si(PinpadBinder.class,"AIDL主密钥索引为:" + mainIdx);
            LogUtil.si(PinpadBinder.class,"AIDL master key index is:" + mainIdx);
            int iresult = spdev.PedWriteTMK(maincode, mainIdx, maincode.length);
            if(iresult != 0){
                LogUtil.si(PinpadBinder.class,"Failed to load the primary key");
                try{
                    mPosSecManager.SysSetWriteKeyResult(2);// 写失败
                }catch(Exception ex){

                }
                return false;
            }else{
                try{
                    mPosSecManager.SysSetWriteKeyResult(0);// 写成功
                }catch(Exception ex){

                }
                return true;
            }

        } else {
            throw new Exception("The key cannot be null");
        }

    }


    /**
     * 工作密钥加载
     *
     * @param tmkId    主密钥ID
     * @param etype    秘钥类型
     * @param keyId    密钥号
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false，密钥值长度为奇数时返回 false
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadWorkKey(int tmkId, int etype, int keyId, @NonNull String keyValue, String kcv) throws Exception {
        // An odd hex length returns false here, while the other single-key loaders throw. Key and
        // KCV are parsed and passed to loadWorkKeyBytes, which reorders the three indexes for
        // PedWriteKey.
        LogUtil.si(PinpadBinder.class, "loadWorkKey tmkid = " + tmkId + " keytype = " + etype + " keyid = " + keyId);
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0)
                return false;
            else {
                if (kcv != null) {
                    return loadWorkKeyBytes(tmkId, etype, keyId, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
                } else {
                    return loadWorkKeyBytes(tmkId, etype, keyId, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
                }
            }

        }
    }


    /**
     * MAC密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadMacKey(@NonNull String keyValue, String kcv) throws Exception {
        // Hex is parsed and passed to loadMacKeyBytes; an odd length throws.
        LogUtil.si(PinpadBinder.class, "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0)
                throw new Exception("The length of keyValue cannot be divisible by 2");
            else {
                if (kcv != null) {
                    return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
                } else {
                    return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
                }
            }
        }

    }

    /**
     * Writes the parsed bytes through PedWriteTAKNotDecrpt with no check value; only code 0 counts
     * as success.
     */
    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(@NonNull String keyValue) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0)
                throw new Exception("The length of keyValue cannot be divisible by 2");
            else {
                byte[] keyValueBytes = BCDHelper.stringToBcd(keyValue, keyValue.length());
                int iRet = spdev.PedWriteTAKNotDecrpt(keyValueBytes, keyValueBytes.length);
                if (iRet == 0) {
                    return true;
                }
                return false;
            }
        }

    }

    /**
     * PIN密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadPinKey(@NonNull String keyValue, String kcv) throws Exception {
        // Parses and delegates to loadPinKeyBytes; an odd length throws.
        LogUtil.si(PinpadBinder.class, "loadPinKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0)
                throw new Exception("The length of keyValue cannot be divisible by 2");
            else {
                if (kcv != null) {
                    return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
                } else {
                    return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
                }
            }
        }

    }

    /**
     * TD密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadTDKey(@NonNull String keyValue, String kcv) throws Exception {
        // Parses and delegates to loadTDKeyBytes; an odd length throws.
        LogUtil.si(PinpadBinder.class, "loadEncKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0)
                throw new Exception("The length of keyValue cannot be divisible by 2");
            else {
                if (kcv != null) {
                    return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
                } else {
                    return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
                }
            }
        }

    }


    /**
     * MAC计算
     *
     * @param data      待计算数据
     * @param algorithm MAC指令类型，取值 0~3，为 3 时由 mac() 计算
     * @return 返回MAC值
     * @throws Exception
     */
    @JavascriptInterface
    public String calcMAC(@NonNull String data, int algorithm) throws Exception {
        // Modes 0 to 3. Mode 3 uses the software chaining in mac(String), whose encryptions go
        // through encryptData(3); the other modes convert the hex text to BCD and ask the device
        // at index 2, keeping the first 8 of 16 output bytes.
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else {
            if (algorithm != 0 && algorithm != 1 && algorithm != 2 && algorithm != 3) {
                throw new Exception("MAC encryption mode error");
            }
            if (algorithm == 3) {
                byte[] macout = mac(data);
                LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macout, macout.length));
                LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macout, macout.length));
                return BCDHelper.bcdToString(macout, 0, macout.length);
            }
            byte[] maxout = new byte[16];
            byte[] macvalout = new byte[8];
            byte[] input = new byte[data.length() / 2 + (data.length() % 2)];
            byte[] InBuf = data.toString().getBytes();
            InBuf = BCDASCII.fromASCIIToBCD(InBuf, 0, InBuf.length, false);
            spdev.PedGetMac(2, InBuf.length, InBuf, maxout, algorithm);
            System.arraycopy(maxout, 0, macvalout, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macvalout, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macvalout, 8));
            return BCDHelper.bcdToString(macvalout, 0, macvalout.length);

        }

    }

    /**
     * MAC计算
     *
     * @param data      待计算数据
     * @param algorithm MAC指令类型，取值 0~3，为 3 时由 mac() 计算
     * @return 返回MAC值
     * @throws Exception
     */
    @JavascriptInterface
    public String calcMAC(@NonNull byte[] data, int algorithm) throws Exception {
        // Byte form of calcMAC: the data is used as is, without hex parsing.
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else {
            if (algorithm != 0 && algorithm != 1 && algorithm != 2 && algorithm != 3) {
                throw new Exception("MAC encryption mode error");
            }
            if (algorithm == 3) {
                byte[] macout = mac(data);
                LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macout, macout.length));
                LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macout, macout.length));
                return BCDHelper.bcdToString(macout, 0, macout.length);
            }
            byte[] maxout = new byte[16];
            byte[] macvalout = new byte[8];
            spdev.PedGetMac(2, data.length, data, maxout, algorithm);
            System.arraycopy(maxout, 0, macvalout, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macvalout, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macvalout, 8));
            return BCDHelper.bcdToString(macvalout, 0, macvalout.length);

        }

    }


    /**
     * 磁道数据加密
     *
     * @param trackValue 待加密的磁道数据
     * @return 返回加密后的数据
     * @throws Exception
     */
    @JavascriptInterface
    public String encryptMagTrack(@NonNull String trackValue) throws Exception {
        // Frames the track like encryptMagTrackByArea, with the '=' to 'D' swap, length prefix and
        // zero padding to 16 hex characters, then encrypts with PedDes at index 6 using a local
        // SpFunctions that shadows the field.
        validateW9110();
        if (trackValue == null) {
            throw new Exception("Data should not be null");
        } else {
            LogUtil.si(PinpadBinder.class, "TrackValue length = " + trackValue.length());
            SpFunctions spdev = new SpFunctions();
            String srcData = trackValue.replace('=', 'D');
            LogUtil.si(PinpadBinder.class, "等号替换为D以后的数据srcData长度" + srcData.length());
            LogUtil.si(PinpadBinder.class, "The equal sign is replaced by the data srcData after D, length " + srcData.length());
            int len = srcData.length();
            if (len > 50) {
                String tmp = AppUtil.fillZeroLeft(len + "", 4);
                srcData = tmp + srcData;
            } else {
                srcData = len + srcData;
            }
            LogUtil.si(PinpadBinder.class, "len:" + len);
            LogUtil.si(PinpadBinder.class, "加长度以后的数据srcData长度" + srcData.length());
            LogUtil.si(PinpadBinder.class, "Add length to the data srcData, length " + srcData.length());
            String zeroStr = "0000000000000000";
            //最后补0
            int mod = srcData.length() % 16;
            if (mod != 0) {
                srcData += zeroStr.substring(0, 16 - mod);

            }
            LogUtil.si(PinpadBinder.class, "补0以后的数据srcData长度" + srcData.length());
            LogUtil.si(PinpadBinder.class, "Data srcData after 0, length " + srcData.length());
            byte[] pData = srcData.getBytes();
            byte[] byteSrcData = new byte[srcData.length() / 2 + (srcData.length() % 2)];
            byteSrcData = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(PinpadBinder.class, "bcdData[" + byteSrcData.length + "]");
            byte[] bcdOut = new byte[byteSrcData.length];
            //加密
            spdev.PedDes(6, byteSrcData.length, byteSrcData, bcdOut, 1);
            LogUtil.si(PinpadBinder.class, "磁道加密后的数据:" + new String(bcdOut));
            LogUtil.si(PinpadBinder.class, "Data after the magnetic track is encrypted:" + new String(bcdOut));
            LogUtil.si(PinpadBinder.class, BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
            return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);

        }

    }


    /***
     * 联机PIN输入
     * @param cardNo 卡号
     * @param pinIntervalArray  允许的PIN长度列表
     */
    @JavascriptInterface
    public void inputOnlinePin(@NonNull String cardNo, @NonNull byte[] pinIntervalArray) throws Exception {
        // Starts online PIN entry at key index 1 with a fixed 60000 ms timeout. TransStart here is
        // ended by TransEnd in onError or onPedPinBlockRet. SpButtonNum is reset so
        // setPinpadLayout falls back to the SP version until the next show event.
        LogUtil.si(PinpadBinder.class, "进入inputOnlinePin");
        LogUtil.si(PinpadBinder.class, "Enter the inputOnlinePin");


        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        SpButtonNum = 0;
        String lenText = "";
        for (int i = 0; i < pinIntervalArray.length; i++) {
            lenText += pinIntervalArray[i] + "";
            if (i < pinIntervalArray.length - 1) {
                lenText += ',';
            }
        }
        LogUtil.si(PinpadBinder.class, "设置长度为 " + lenText);
        LogUtil.si(PinpadBinder.class, "Set length to " + lenText);


        if (cardNo == null) {
            cardNo = "0000000000000000";
        } else if (cardNo.length() < 13) {
            String exZero = String.format(String.format("%%0%dd", 16 - cardNo.length()), 0);
            cardNo = exZero + cardNo;
        }

        String strCardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

        byte[] pinBlockMod = new byte[24];

        String temp = "";
        // Left-pads the 12 digits to 16; the loop runs 4 times for a 12-digit result.
        for (int len = 16 - strCardNo.length(); len > 0; len--) {
            temp = "0" + strCardNo;
            strCardNo = temp;
        }
        System.arraycopy(strCardNo.getBytes(), 0, pinBlockMod, 0, 16);
        // pinBlockMod 后8个字节为空
        byte[] addon = new byte[8];
        System.arraycopy(addon, 0, pinBlockMod, 16, 8);
        int iRet = mPosSecManager.PedGetPinBlock(1, 1, 0, 60000, pinBlockMod, lenText);
        LogUtil.si(PinpadBinder.class, "setPinLengthLimit iRet = " + iRet);
    }


    /**
     * MAC密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadMacKeyBytes(@NonNull byte[] keyValue, byte[] kcv) throws Exception {
        // Writes the MAC key through PedWriteTAK with mode 1. A check value must have at least 4
        // bytes; only the first four are sent, behind a length byte of 4. Without one, null is
        // passed.
        LogUtil.si(PinpadBinder.class, "loadMacKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            int iTemp = -1;
            byte[] bufchk = new byte[5];
            if (kcv != null) {
                bufchk[0] = 0x04;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTAK(1, keyValue, keyValue.length, bufchk);
            } else {
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTAK(1, keyValue, keyValue.length, null);
            }
            LogUtil.si(PinpadBinder.class, "loadWorkKey[iRet]:" + iTemp);
            if (iTemp != 0)
                return false;
            else
                return true;
        }

    }

    /**
     * PIN密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadPinKeyBytes(@NonNull byte[] keyValue, byte[] kcv) throws Exception {
        // Same framing as loadMacKeyBytes but written through PedWriteTPK.
        LogUtil.si(PinpadBinder.class, "loadPinKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] bufchk = new byte[5];
            int iTemp = -1;
            if (kcv != null) {
                bufchk[0] = 0x04;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTPK(1, keyValue, keyValue.length, bufchk);
            } else {
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTPK(1, keyValue, keyValue.length, null);
            }

            LogUtil.si(PinpadBinder.class, "loadPinKey[iRet]:" + iTemp);
            if (iTemp != 0)
                return false;
            else
                return true;
        }

    }

    /**
     * TD密钥加载
     *
     * @param keyValue 密钥值
     * @param kcv      校验值
     * @return true/false
     * @throws Exception
     */

    @JavascriptInterface
    public boolean loadTDKeyBytes(@NonNull byte[] keyValue, byte[] kcv) throws Exception {
        // Same framing as loadMacKeyBytes but written through PedWriteTRK.
        LogUtil.si(PinpadBinder.class, "loadTDKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] bufchk = new byte[5];
            int iTemp = -1;
            if (kcv != null) {
                bufchk[0] = 0x04;
                System.arraycopy(kcv, 0, bufchk, 1, 4);
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTRK(1, keyValue, keyValue.length, bufchk);
            } else {
                LogUtil.si(PinpadBinder.class, "loadWorkKey[bufIn] len:" + keyValue.length);
                iTemp = spdev.PedWriteTRK(1, keyValue, keyValue.length, null);
            }
            LogUtil.si(PinpadBinder.class, "loadTDKey[iRet]:" + iTemp);
            if (iTemp != 0)
                return false;
            else
                return true;
        }

    }

    /**
     * 数据加密
     *
     * @param algorithm 加密方式，取值 1~5
     * @param data      待加密数据
     * @return 加密后的数据
     * @throws Exception
     */
    @JavascriptInterface
    public String encryptData(int algorithm, @NonNull String data) throws Exception {
        // Maps algorithm to a device key index (1 to 10, 2 to 6, 3 to 11, 4 to 9, 5 to 12) and
        // encrypts in mode 1. mac(byte[]) uses algorithm 3 and loadMainKeyWithKcv uses 5; other
        // values throw.
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else {
            byte[] byteSrcData = new byte[data.length() / 2 + (data.length() % 2)];
            byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
            LogUtil.si(PinpadBinder.class, "bcdData[" + bcdData.length + "]");
            byte[] bcdOut = new byte[bcdData.length];
            switch (algorithm) {
                case 1:
                    spdev.PedDes(10, bcdData.length, bcdData, bcdOut, 1);
                    break;
                case 2:
                    spdev.PedDes(6, bcdData.length, bcdData, bcdOut, 1);
                    break;
                case 3:
                    spdev.PedDes(11, bcdData.length, bcdData, bcdOut, 1);
                    break;
                case 4:
                    spdev.PedDes(9, bcdData.length, bcdData, bcdOut, 1);
                    break;
                case 5:
                    spdev.PedDes(12, bcdData.length, bcdData, bcdOut, 1);
                    break;
                default:
                    throw new Exception("KeyType does not exist");

            }
            LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
            LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
            return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
        }

    }


    /**
     * Decrypts in mode 0 with the same index map as encryptData except that 1 is refused;
     * loadMainKeyWithKcv uses keyType 4, index 9.
     */
    @JavascriptInterface
    public String decryptData(int keyType, @NonNull String data) throws Exception {
        validateW9110();

        if (null != data) {
            byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

            LogUtil.si(PinpadBinder.class, "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

            byte[] brcdData = new byte[bcdData.length];
            switch (keyType) {
                case 1:
                    throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
                case 2:
                    spdev.PedDes(6, bcdData.length, bcdData, brcdData, 0);
                    break;
                case 3:
                    spdev.PedDes(11, bcdData.length, bcdData, brcdData, 0);
                    break;
                case 4:
                    spdev.PedDes(9, bcdData.length, bcdData, brcdData, 0);
                    break;
                case 5:
                    spdev.PedDes(12, bcdData.length, bcdData, brcdData, 0);
                    break;
                default:
                    throw new Exception("KeyType does not exist");
            }

            return BCDHelper.bcdToString(brcdData, 0, bcdData.length);
        } else {
            throw new Exception("Data should not be null");
        }
    }


    /**
     * Decrypts the key with decryptData(4) to get the plaintext TMK. With a KCV, that plaintext
     * goes to the temporary key, 8 zero bytes are encrypted through encryptData(5), and the result
     * must start with the given KCV; e.g. "1A2B3C4D" is compared to the first 8 hex characters.
     * Matching or no KCV leads to loadMainKey.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(@NonNull String key, String kcv) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
        validateW9110();
        if (null != key) {

            String maipass = decryptData(4, key);

            if (null != kcv) {

                byte[] b = new byte[maipass.length() / 2 + maipass.length() % 2];
                byte[] maipass_b = BCDHelper.stringToBcd(maipass, maipass.length());
                spdev.PedWriteTmpKeyWithoutKcv(maipass_b, maipass_b.length);
                LogUtil.si(PinpadBinder.class, "将主密钥明文写入tmp密钥");
                LogUtil.si(PinpadBinder.class, "Writes the master key to the TMP key");
                String tmpKcv = encryptData(5, "0000000000000000");
                LogUtil.si(PinpadBinder.class, "tmp密钥计算kcv为 = " + tmpKcv);
                LogUtil.si(PinpadBinder.class, "TMP key calculates KCV = " + tmpKcv);

                if (tmpKcv.startsWith(kcv)) {
                    LogUtil.si(PinpadBinder.class, "kcv比对正确");
                    LogUtil.si(PinpadBinder.class, "KCV is correct");
                    return loadMainKey(maipass);
                } else {
                    LogUtil.si(PinpadBinder.class, "kcv比对错误");
                    LogUtil.si(PinpadBinder.class, "KCV comparison error");
                    return false;
                }
            } else {
                LogUtil.si(PinpadBinder.class, "kcv 为null,直接写入主密钥");
                LogUtil.si(PinpadBinder.class, "KCV is null,write directly to the main key");
                return loadMainKey(maipass);
            }
        } else {
            throw new Exception("Key should not be null");
        }
    }

    /**
     * Writes a plaintext protect key without a check value; success reports result 0, creates the
     * upload file and broadcasts, failure reports 2. It is not saved through KeyTools.SaveKey, so
     * LoadTlkOfArea does not find it.
     */
    @JavascriptInterface
    public boolean loadProtectKey(@NonNull String key) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadProtectKey");
        validateW9110();
        if (null != key) {
            byte[] b = new byte[key.length() / 2 + key.length() % 2];
            byte[] key_b = BCDHelper.stringToBcd(key, key.length());

            int iRet = spdev.PedWriteProtectKeyWithoutKcv(key_b, key_b.length);

            LogUtil.si(PinpadBinder.class, "loadProtectKey " + iRet);
            if (iRet == 0) {

                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                }

                KeyTools.SaveUploadKeyFile(1, 1, 0, 0, key, 1);
                sTlk();
                return true;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                }
                return false;
            }
        } else {
            throw new Exception("KeyValue should not be null");
        }
    }


    /**
     * Writes the bytes as type 6 through PedWriteTDK; only code 0 counts as success.
     */
    @JavascriptInterface
    public boolean loadTDKeyWithoutEncrypt(@NonNull byte[] bufIn) throws Exception {
        LogUtil.si(PinpadBinder.class, "loadTDKeyWithoutEncrypt");
        validateW9110();
        if (null != bufIn) {

            int iRet = spdev.PedWriteTDK(6, bufIn, bufIn.length);
            LogUtil.si(PinpadBinder.class, "loadTDKey[iRet]:"+iRet);
            return iRet == 0;
        } else {
            throw new Exception("KeyValue should not be null");
        }
    }

    /**
     * Like calcMAC(String, int) but with a caller-chosen index: mode 3 runs the software chaining
     * at that index and returns null on any error, other modes go to the device at that index.
     */
    @JavascriptInterface
    public String calcMAC(@NonNull String data, int macMode, int keyIndex) throws Exception {
        validateW9110();
        if (null != data) {

            if (!(macMode == 0 || macMode == 1 ||
                    macMode == 2 || macMode == 3)) {
                throw new Exception("MAC encryption mode error");
            }

            if(macMode == 3){
                try {
                    byte[] result = mac(data, keyIndex);

                    return BCDHelper.bcdToString(result, 0, result.length);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }


            }else{
                byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
                byte[] brcdData = new byte[16];
                byte[] retMac = new byte[8];

                byte[] tmpInBuf = data.toString().getBytes();
                byte[] tmp = BCDASCII.fromASCIIToBCD(tmpInBuf, 0, tmpInBuf.length, false);
                spdev.PedGetMac(keyIndex, tmp.length, tmp, brcdData, macMode);
                System.arraycopy(brcdData, 0, retMac, 0, 8);

                LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(retMac, retMac.length));
                LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(retMac, retMac.length));
                return BCDHelper.bcdToString(retMac, 0, retMac.length);
            }
        } else {
            throw new Exception("Data should not be null");
        }
    }


    /**
     * Same framing as encryptMagTrack but encrypts at the caller's key index with a fresh
     * SpFunctions.
     */
    @JavascriptInterface
    public String encryptMagTrack(@NonNull String data, int keyIndex) throws Exception {
        validateW9110();
        if (null != data) {
            LogUtil.si(PinpadBinder.class, "TrackValue = " + new String(data));
            SpFunctions jniDev = new SpFunctions();

            String srcData = data.toString().replace('=', 'D');

            LogUtil.si(PinpadBinder.class, "等号替换为D以后的数据srcData" + srcData);
            LogUtil.si(PinpadBinder.class, "The equal sign is replaced by the data srcData after D" + srcData);

            int len = srcData.length();
            if (len > 50) {
                srcData = AppUtil.fillZeroLeft("" + len, 4) + srcData;
            } else {
                srcData = len + srcData;

            }

            LogUtil.si(PinpadBinder.class, "len:" + len);
            LogUtil.si(PinpadBinder.class, "加长度以后的数据srcData" + srcData);
            LogUtil.si(PinpadBinder.class, "Add length to the data srcData" + srcData);
            String preFill = "0000000000000000";
            if (srcData.length() % preFill.length() != 0) {
                srcData = srcData + preFill.substring(0, preFill.length() - srcData.length() % preFill.length());
            }
            LogUtil.si(PinpadBinder.class, "补0以后的数据srcData" + srcData);
            LogUtil.si(PinpadBinder.class, "Data srcData after 0" + srcData);

            byte[] bufIn = srcData.getBytes();
            bufIn = new byte[srcData.length() / 2 + srcData.length() % 2];
            byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(PinpadBinder.class, "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
            byte[] brcdData = new byte[bcdData.length];
            jniDev.PedDes(keyIndex, bcdData.length, bcdData, brcdData, 1);
            LogUtil.si(PinpadBinder.class, "磁道加密后的数据:" + new String(brcdData));
            LogUtil.si(PinpadBinder.class, "Data after the magnetic track is encrypted:" + new String(brcdData));
            LogUtil.si(PinpadBinder.class, BCDHelper.hex2DebugHexString(brcdData, brcdData.length));

            return BCDHelper.bcdToString(brcdData, 0, brcdData.length);

        } else {
            throw new Exception("Data should not be null");
        }
    }

    /**
     * Same PAN block and listener setup as the other online PIN methods, with a caller-chosen key
     * index and a fixed 60000 ms timeout; unlike inputOnlinePin(String, byte[]) it neither calls
     * TransStart nor resets SpButtonNum.
     */
    @JavascriptInterface
    public void inputOnlinePin(@NonNull String panBlock, @NonNull byte[] pinLengths, int keyIndex) throws Exception {
        LogUtil.si(PinpadBinder.class, "进入inputOnlinePin");
        LogUtil.si(PinpadBinder.class, "Enter the inputOnlinePin");
        LogUtil.si(PinpadBinder.class, "panBlock为 " + panBlock);
        LogUtil.si(PinpadBinder.class, "panBlock is " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);

        // comma-separated list of the allowed PIN lengths
        String lengthLimit = "";
        for (int i = 0; i < pinLengths.length; i++) {
            lengthLimit = lengthLimit + pinLengths[i];
            if (i < pinLengths.length - 1) {
                lengthLimit = lengthLimit + ',';
            }
        }

        LogUtil.si(PinpadBinder.class, "设置长度为 " + lengthLimit);
        LogUtil.si(PinpadBinder.class, "Set length to " + lengthLimit);
        LogUtil.si(PinpadBinder.class, "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

        if (null == panBlock) {
            panBlock = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String zeros = String.format(String.format("%%0%dd", 16 - panBlock.length()), Integer.valueOf(0));
            panBlock = zeros + panBlock;
        }

        // 12 rightmost PAN digits without the check digit, left-padded with zeros to 16
        String pan = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        byte[] panData = new byte[24];
        int padCount = 16 - pan.length();
        for (int i = 0; i < padCount; i++) {
            pan = "0" + pan;
        }
        System.arraycopy(pan.getBytes(), 0, panData, 0, 16);
        System.arraycopy(new byte[8], 0, panData, 16, 8);
        int iRet = mPosSecManager.PedGetPinBlock(1, keyIndex, 0, 60000, panData, lengthLimit);
        LogUtil.si(PinpadBinder.class, "setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Decrypts with PedDes mode 0 at any index the caller passes, without the PIN-key refusal of
     * decryptData.
     */
    @JavascriptInterface
    public String decryptDataByindex(int keyIndex, @NonNull String data) throws Exception {
        validateW9110();
        if (null != data) {
            byte[] bufIn = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

            LogUtil.si(PinpadBinder.class, "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

            byte[] brcdData = new byte[bcdData.length];
            spdev.PedDes(keyIndex, bcdData.length, bcdData, brcdData, 0);

            return BCDHelper.bcdToString(brcdData, 0, bcdData.length);
        } else {
            throw new Exception("Data should not be null");
        }
    }




	/**
	 * Receives PIN pad events from the security manager, reports PIN results to the EMV core and
	 * forwards them to pinpad_listener. One instance serves every entry; its handlers read and
	 * write the outer fields ListenerLock, SpButtonNum, randomKeys and isDukptKey.
	 */
	private class PinEventListener implements PosSecurityManager.EventListener {

		/**
		 * Key codes 0 to 0x24 (36) beep and are forwarded with 0 as the second argument; other
		 * codes are ignored.
		 */
		public void onKeyboardInput(PosSecurityManager manager, int keyCode) {

			LogUtil.si(this.getClass(), "onKeyboardInput:" + keyCode);
			if (keyCode >= 0x00 && keyCode <= 0x24) {

				PinBeepStart();
				try {
					pinpad_listener.onInput(keyCode, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Acts only on the first show of an entry. In fixed mode the device's key order is kept in
		 * randomKeys and the listener gets a copy with '1' to '9' at positions 0 to 8 and '0' at
		 * 10, other positions unchanged, so setPinpadLayout can later move coordinates back. In
		 * random mode the listener gets the device order.
		 */
		public void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout) {
			LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keys.length + " data = " + BCDHelper.hex2DebugHexString(keys, keys.length));
			LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + timeout);
			if (ListenerLock==false) {
			try {
				// The lock is set before the key array is touched, so any later show event in the
				// same entry is ignored even if this one fails.
				ListenerLock = true;
				SpButtonNum = keys.length;
				if (keyBoardMode == 0) {
					randomKeys = new byte[keys.length];
					byte[] spButton = new byte[keys.length];
					System.arraycopy(keys, 0, randomKeys, 0, keys.length);
					System.arraycopy(keys, 0, spButton, 0, keys.length);
					// digits '1'..'9' in order, '0' at position 10
					spButton[0] = (byte) 0x31;
					spButton[1] = (byte) 0x32;
					spButton[2] = (byte) 0x33;
					spButton[3] = (byte) 0x34;
					spButton[4] = (byte) 0x35;
					spButton[5] = (byte) 0x36;
					spButton[6] = (byte) 0x37;
					spButton[7] = (byte) 0x38;
					spButton[8] = (byte) 0x39;
					spButton[10] = (byte) 0x30;
					LogUtil.si(this.getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(spButton, spButton.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(spButton, spButton.length));
					pinpad_listener.onPinpadShow(spButton);
				} else {
					pinpad_listener.onPinpadShow(keys);
				}
			} catch (Exception e) {
			}
		}
		}

		/**
		 * Info events are only logged.
		 */
		public void onInfo(PosSecurityManager manager, int info, int extra) {
			LogUtil.si(this.getClass(), "onKeyboardonInfo:" + info + " " + extra);

		}

		/**
		 * Every error first unregisters the listener and ends the transaction, then reports by
		 * code and source. An exception from an EMV report usually returns before pinpad_listener
		 * hears anything. In the cancel group, E-Data mode with forced bypass confirms instead:
		 * -14 for offline types 1 and 0, 0 for online type 2, then onConfirm without onCancel.
		 */
		public void onError(PosSecurityManager manager, int source, int errorCode) {
			LogUtil.si(this.getClass(), "onError:" + source + " " + errorCode);
			mPosSecManager.unregisterListener(pinEventListener);
			AppUtil.TransEnd();
			// source 131: online PIN, 134/135: offline PIN
			// pin verify type 1: offline cipher PIN, 0: offline plain PIN, 2: online PIN
			switch (errorCode) {
			case 64519:
			case 64520:
			case 64522:
				// For offline sources these three codes report -2, through the cipher or plain
				// result depending on the verify type; online sources only get onError.
				if (source == 134 || source == 135) {

					try {

						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-2);
						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}

				break;

			case 64524:
			case 65531:
			case 65533://取消pin输入
				try {
					PinBeepStart();
					if (Property.getInstance().getPinPadEDataMode()) {
						LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--" + GlobalTransData.getInstance().getPinVerifyType());
						LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--" + Property.getInstance().isIfForceSupportPinByPass());
						if (Property.getInstance().isIfForceSupportPinByPass()) {

							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
								LogUtil.si(this.getClass(), "脱机密文pin直接确认输入,强制pin by pass，验证码 -14");

								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);

							} else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
								LogUtil.si(this.getClass(), "脱机明文pin直接确认输入,强制pin by pass，验证码 -14");

								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);

							} else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
								LogUtil.si(this.getClass(), "联机pin直接确认输入,强制pin by pass，验证码 0");

								PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);

							}
							pinpad_listener.onConfirm(null, true);
							break;
						} else {
							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
								LogUtil.si(this.getClass(), "脱机密文pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
							} else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
								LogUtil.si(this.getClass(), "脱机明文pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
							} else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
								LogUtil.si(this.getClass(), "联机pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
							}
						}
					} else {
						LogUtil.si(this.getClass(), "Pinpad input Cancel common Mode");
						// In common mode the source, not the verify type, picks between the online
						// and offline result calls, each reporting -7.
						if (source == 131) {
							LogUtil.si(this.getClass(), "联机密码用户取消,验证码-7");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);

						} else if (source == 134 || source == 135) {
							LogUtil.si(this.getClass(), "脱机密码用户取消,验证码-7");
							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {

								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);

							} else {
								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
							}
						}
					}
					pinpad_listener.onCancel();

				} catch (Exception e) {

				}
				break;

			case 65535:// 密码输入超时
				// Timeouts report -14 to the result call that matches the source; other sources
				// only reach onError.
				if (source == 131) {

					try {
						LogUtil.se(this.getClass(), "联机密码输入超时,验证码-14");
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
					} catch (Exception e) {
						return;
					}
				} else if (source == 134 || source == 135) {
					try {
						LogUtil.se(this.getClass(), "脱机密码输入超时,验证码-14");
						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;
			case 2:// 用户按确认输入
				try {
					PinBeepStart();

					// Confirm reports 0 only for online entry; offline results come from
					// onPedVerifyPin instead.
					if (source == 131) {

						LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					}
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;
			case 65229:
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;

			case 65230:
				// Only online entry reports -7 for this code before onError.
				if (source == 131) {
					try {
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;

			case 65231:// 直接确认输入
				// An empty online confirm reports 0 when bypass is forced and -14 otherwise;
				// offline sources always report -14. The listener gets onConfirm in every case
				// that does not return early.
				if (source == 131) {
					try {
						if (Property.getInstance().ifForceSupportPinByPass) {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
						} else {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
						}

					} catch (Exception e) {
						return;
					}
				} else if (source == 134 || source == 135) {
					try {
						LogUtil.si(this.getClass(), "脱机密码直接确认，验证码-14");
						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {

							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);

						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;

			case 65532:
				try {
					PinBeepStart();
					// Same bypass rule as 65231 but only for online entry, with a beep; the
					// listener is confirmed whatever the source.
					if (source == 131) {
						if (Property.getInstance().ifForceSupportPinByPass) {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
						} else {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
						}
					}
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;

			default:
				// Unlisted codes report -13 for online entry only, then reach onError.
				if (source == 131) {

					try {
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;
			}
		}

		@Override
		public void onPedKeyManageRet(PosSecurityManager manager, int result) {
			// Key management results are only logged.
			LogUtil.si(this.getClass(), "onPedKeyManageRet:" + result);

		}

		@Override
		public void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] pinBlock) {
			try {

				LogUtil.si(this.getClass(), "onPedPinBlockRet: length = " + pinBlock.length);

				// Example: a block starting {0x02, 0x12, 0x34} copies two bytes and yields "1234",
				// whose ASCII bytes go to onConfirm. Both paths unregister, end the transaction,
				// beep and report 0 as the online result before onConfirm.
				if (isDukptKey==false) {
					// first byte holds the length of the BCD PIN that follows
					byte[] pin = new byte[pinBlock[0]];
					System.arraycopy(pinBlock, 1, pin, 0, pin.length);
					String pinStr = BCDHelper.bcdToString(pin, 0, pin.length);
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					PinBeepStart();
					PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					pinpad_listener.onConfirm(pinStr.getBytes(), false);
				} else {
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					PinBeepStart();
					PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					pinpad_listener.onConfirm(pinBlock, false);
				}

			} catch (Exception e) {

			}
		}

		/**
		 * Self-check results are only logged here; sensor handling lives in
		 * sensorBroadcastReceiver.
		 */
		public void onHwSelfCheckRet(PosSecurityManager manager, int result, int extra) {
			LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + result);

		}

		/**
		 * Only logged; the broadcast receiver is what clears keys.
		 */
		public void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extraData) {
			LogUtil.si(this.getClass(), "onHwSensorTriggered:" + sensor);
		}


        /**
         * Reads bytes[1] and bytes[2] as a two-byte status. Adding 256 and casting back to byte
         * leaves each value unchanged, so they stay signed: 0x90 is -112, 0x63 is 99, 0xC0 is -64.
         * errcode joins them, e.g. 0x63 0xC2 gives 25538, and that value goes to onError.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager posSecurityManager, int i, byte[] bytes) {

            try {
                LogUtil.si(this.getClass(), "onPedVerifyPin:" + i);
                if (null != bytes) {
                    LogUtil.si(this.getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(bytes, bytes.length));
                }
                short errcode;
                byte sw1 = (byte)(bytes[1] >= 0?bytes[1]:bytes[1] + 256);
                byte sw2 = (byte)(bytes[2] >= 0?bytes[2]:bytes[2] + 256);
                errcode = (short)((short)((sw1 & 255) << 8) + (short)(sw2 & 255));
                LogUtil.si(this.getClass(), "errorcode:" + errcode);
                if(sw1 == -112 && sw2 == 0) {
                    LogUtil.si(this.getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    if(GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(0);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(0);
                    }

                    PinpadBinder.this.pinpad_listener.onConfirm((byte[])null, true);
                } else if(sw1 == 99 && (byte)(sw2 & 192) == -64) {
                    LogUtil.si(this.getClass(), "脱机密文验证失败!还有" + (byte)(sw2 - 192) + "次机会!");
                    if(sw2 == -64) {
                        LogUtil.si(this.getClass(), "设置-22验证码");
                        if(GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                        } else {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                        }
                    } else if(GlobalTransData.getInstance().getPinVerifyType() == 1 && PbocAppActivity.getInstance().EmvGetEncPinRandom() != 0) {
                        LogUtil.se(this.getClass(), "脱机密文随机码获取失败");
                        errcode = 27013;
                    }

                    PinpadBinder.this.pinpad_listener.onError(errcode);
                } else if(sw1 == 105 && (sw2 == -125 || sw2 == -124)) {
                    LogUtil.se(this.getClass(), "脱机密文验证失败!69或83错误,设置-22验证码");
                    if(GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    }

                    PinpadBinder.this.pinpad_listener.onError(errcode);
                } else {
                    LogUtil.se(this.getClass(), "脱机密文验证失败!设置-4验证码");
                    if(GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-4);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-4);
                    }

                    PinpadBinder.this.pinpad_listener.onError(errcode);
                }
            } catch (Exception e) {
            }

        }

	}
}
