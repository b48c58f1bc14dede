package com.tormerix.services;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();

    //添加国密接口类
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private boolean ifDebufSN = false;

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


}
