package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private static final String TAG = "AIDLPinpad";
    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = MODE_RANDOM;
    private byte[] randomKeys = null;
    public static final int MODE_FIXED = 0x00;
    public static final int MODE_RANDOM = 0x01;
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean beep = true;
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private sensorBroadcastReceiver  receiver = null;
    private boolean ifDebufSN = false;


    public static final int ONLINE_PIN = 0x83;
    public static final int OFFLINE_PIN = 0x86;
    public static final int OFFLINE_EN_PIN = 0x87;

    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE_ALGORITHM     = "SHA256withRSA";
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    /**
     * Integer division makes this 10.
     */
    private int MAXROWS = 64 / 6;
    public PinpadBinder(@NonNull Context context) {

        androidContext = context;
        spdev.PedSetIntervaltime(10);
        LogUtil.si(PinpadBinder.class, "获取PinpadBinder");
        LogUtil.si(PinpadBinder.class, "Get the PinpadBinder");
        // The MODE_RANDOM default is replaced by the stored pinpad mode before any use.
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
        try {//创建文件
            // A failure here is only logged, and the binder is still constructed.
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(PinpadBinder.class, "创建Enc文件失败 " + e.getMessage());
            LogUtil.si(PinpadBinder.class, "Failed to create Enc file " + e.getMessage());
        }
        //注册传感器广播
        receiver = new sensorBroadcastReceiver();
        IntentFilter sensorIntentFilter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        // The receiver is registered on the context passed in and stays registered for that
        // context's lifetime unless it is unregistered.
        androidContext.registerReceiver(receiver, sensorIntentFilter);
        PinpadBeepManager.getInstance().InitRadio();

    }
    // Rebuilds the key image in outByte by moving 8-byte blocks of srcrData to the positions given by the random digit layout
    private void switchFixToRandomBytes(byte[] outByte, byte[] srcrData, byte[] random) {
        LogUtil.si(PinpadBinder.class, "switchFixToRandomBytes");
        LogUtil.si(PinpadBinder.class, "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
        System.arraycopy(srcrData, 0, outByte, 0, srcrData.length);
        LogUtil.si(PinpadBinder.class, "step1>>>" + BCDHelper.hex2DebugHexString(outByte, outByte.length));
        for (int i = 0; i < random.length; i++) {
            // Only positions 0 to 8 and 10 are remapped; position 9 and anything past 10 keep the
            // block copied in the first step. So srcrData and outByte both need at least 88 bytes,
            // and outByte must be at least as long as srcrData.
            if (i == 9) continue;
            if (i > 10) continue;
            LogUtil.si(PinpadBinder.class, "i = " + i + " random[i] = " + random[i]);
            int pos = 0;
            // Digit d selects source block d-1, and digit '0' selects block 10 (offset 80). For
            // example, random[2] = '4' copies srcrData[24..32) into outByte[16..24).
            if (random[i] - '0' != 0)
                pos = (random[i] - '0' - 1) * 8;
            else
                pos = 80;

            // This logs (d-1)*8 even for '0', so it shows -8 where the copy actually uses 80.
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
        LogUtil.si(PinpadBinder.class, "getKeyIndex");
        // keyType 1 indexes by area alone. Other types pack area and mkid: for area 3 and mkid 5
        // the index is 2 * 1000 + 5 = 2005. The range is 1 to 60000, and mkid up to 1000 keeps
        // areas from overlapping.
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        int keyid = 0;
        if (keyType == 1) {
            keyid = area;
        } else {
            keyid = (area - 1) * 1000 + mkid;
        }
        LogUtil.si(PinpadBinder.class, "keyid:" + keyid);
        return keyid;
    }
    private byte[] macSM4(String data) throws Exception {
        LogUtil.si(PinpadBinder.class, "唯一标识计算数据 " + data);
        LogUtil.si(PinpadBinder.class, "Unique identification of calculated data  "+data);
        // getBytes() uses the platform default charset, so non-ASCII data can give different MACs
        // on different devices.
        byte[] M = data.getBytes();
        return macSM4(M);
    }

    // XORs the 16-byte blocks of M together, then runs the result through the SN key twice
    private byte[] macSM4(byte[] M) throws Exception {
        LogUtil.si(PinpadBinder.class, "唯一标识计算数据bytes " + BCDHelper.bcdToString(M, 0, M.length));
        LogUtil.si(PinpadBinder.class, "The unique identification of the calculated data bytes  "+ BCDHelper.bcdToString(M, 0, M.length));

        int offset = 0;
        byte[] m0 = null;

        // This rounds up to whole 16-byte blocks, and the last block is zero-padded. For example,
        // 20 bytes gives loop = 2: one full block, then 4 data bytes followed by 12 zeros. An
        // empty array runs no iterations and leaves m0 null.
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
        // TM_2 is the ASCII text of m0's hex form, so its 16 bytes become 32 bytes. The first half
        // is encrypted, then XORed with the second half and encrypted again.
        byte[] TM_2 = PSAM.bytes2HexString(PSAM.subByte(m0, 0, 16)).getBytes();
        LogUtil.si(PinpadBinder.class, "TM2:" + PSAM.bytes2HexString(TM_2));
        String TM_3 = PSAM.bytes2HexString(PSAM.subByte(TM_2, 0, 16));
        LogUtil.si(PinpadBinder.class, "TM3:" + TM_3);
        String TM_4 = encryptDataBySnKey(TM_3);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + TM_4);
        byte[] TM_4b = PSAM.hexString2Bytes(TM_4);
        LogUtil.si(PinpadBinder.class, "TM4:" + PSAM.bytes2HexString(TM_4b));
        String TM_5 = encryptDataBySnKey(PSAM.bytes2HexString(PSAM.XOR(TM_4b, PSAM.subByte(TM_2, 16, 32))));
        LogUtil.si(PinpadBinder.class, "TM5:" + TM_5);
        // The MAC is the first 8 ASCII characters of the hex result, not 8 raw cipher bytes.
        return PSAM.subByte(TM_5.getBytes(),0,8);

    }

    /**
     * 传感器广播监听器
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(sensorBroadcastReceiver.class, "进入sensorBroadcastReceiver");
            LogUtil.si(sensorBroadcastReceiver.class, "Enter the sensorBroadcastReceiver");
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {//antitheft
                try {
                    // Deletion of the persist files is attempted whether or not the key at (1, 16)
                    // exists. An exception from the version check or the PED call is caught here
                    // and skips the deletion.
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
        byte[] keybuf = BCDHelper.stringToBcd(TLK, TLK.length());
        // The TLK is loaded with no parent key, into (2, 61). (2, 61) is also the parent the
        // havetlk TMK path uses.
        boolean result = LoadKey(0, 0, 2, 61, keybuf.length, keybuf, 0, new byte[5]);
        if (result) {
            ret = true;
        }
        return ret;
    }

    private boolean LoadTlkSM4OfArea(int area) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTlkOfArea [area] = " + area);
        // Unlike LoadTlkOfArea, area 0 is not short-circuited here and goes straight to the range
        // check.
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

    private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTmkOfArea [area] = " + area +" [mkid] = " + mkid);
        // Area 0 returns false before the range check, so it never raises the validation
        // exception.
        if(area == 0)
            return false;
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
        // A stored value with this prefix is "havetlk&key&check" or "havetlk&key". The key is then
        // loaded under the TLK, which is why LoadTlkOfArea must run first. Its result is ignored,
        // so a missing TLK only shows up as a failed load below.
        if(TMK.startsWith("havetlk")){
            LoadTlkOfArea(area);
            String tmklist[] = TMK.split("&");
            LogUtil.si(PinpadBinder.class, "tmklist.length = " + tmklist.length);
            LogUtil.si(PinpadBinder.class, "tmklist.toString = " + tmklist.toString());
            // With three parts the check value is passed and the flag is 1. With two parts a zero
            // 5-byte buffer and flag 0 are used. Any other count returns false.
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
            // A TMK without the prefix is loaded with no parent key (0, 0).
            byte[] keybuf = BCDHelper.stringToBcd(TMK, TMK.length());
            boolean result = LoadKey(0, 0, 2, 62, keybuf.length, keybuf, 0, new byte[5]);
            if (result) {
                return true;
            }
        }
        return false;
    }

    private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTmkSM4OfArea [area] = " + area +" [mkid] = " + mkid);
        // There is no area-0 shortcut here, unlike LoadTmkOfArea.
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

    private boolean LoadTakOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTakOfArea [area] = " + area +" [mkid] = " + mkid);
        if(area == 0)
            return false;
        // A TMK failure throws rather than returning false. A false result from this method
        // therefore means only that the final TAK load failed.
        boolean ret = LoadTmkOfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
            // TAK is not null-checked, so a missing TAK throws NullPointerException at
            // TAK.length().
            byte[] keybuf = BCDHelper.stringToBcd(TAK, TAK.length());
            LogUtil.si(PinpadBinder.class, "TAK = " + describeKey(TAK));
            // The first load's result is ignored. Only the second load, to (4, 62), decides the
            // return value.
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

    private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTakOfArea [area] = " + area +" [mkid] = " + mkid);
        boolean ret = LoadTmkSM4OfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
            byte[] keybuf = BCDHelper.stringToBcd(TAK, TAK.length());
            LogUtil.si(PinpadBinder.class, "TAK = " + describeKey(TAK));
            // As in LoadTakOfArea, only the second LoadKeySM4 result is returned, and a null TAK
            // throws NullPointerException.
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

    private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
        LogUtil.si(PinpadBinder.class, "LoadTpkOfArea [area] = " + area +" [mkid] = " + mkid);
        if(area == 0)
            return false;
        boolean ret = LoadTmkOfArea(area, mkid);
        if (ret) {
            LogUtil.si(PinpadBinder.class, "载入TMK成功");
            LogUtil.si(PinpadBinder.class, "Load TMK success");
            String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);

            // TPK is not null-checked, so a missing TPK throws NullPointerException.
            byte[] keybuf = BCDHelper.stringToBcd(TPK, TPK.length());
            LogUtil.si(PinpadBinder.class, "TPK = " + describeKey(TPK));
            // The result of this load is ignored, and only the load to (3, 62) is returned.
            LoadKey(2, 62, 5, 63, keybuf.length, keybuf, 0, new byte[5]);

            ret = LoadKey(2, 62, 3, 62, keybuf.length, keybuf, 0, new byte[5]);
            LogUtil.si(PinpadBinder.class, "ret = " + ret);
            if (ret) {
                return true;
            }
        } else {
            // The EMV core is given an online PIN result before the exception, so the kernel does
            // not wait on a PIN that will never be entered.
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Failed to load TMK");
        }

        return false;
    }
}
