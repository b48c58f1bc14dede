package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

/**
 * 加解密、访问密码键盘等相关服务
 */
public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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
        LogUtil.si(PinpadBinder.class, "loadWorkKey");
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
            boolean ret = LoadKey(2, 0x3e, 4, 0x3e, pkey.length, pkey, 1, pkcv);
            if (!ret)
                return false;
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
        byte[] kcv = new byte[9];
        kcv[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(2, 0x3e, 0, kcv);
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(2, 0x3e, 0, kcv);
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(2, 0x3e, 0, kcv);

            default:
                throw new Exception("KeyType does not exist");
        }
    }
}
