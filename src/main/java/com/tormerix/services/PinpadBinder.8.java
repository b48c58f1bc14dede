package com.tormerix.services;

import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService {
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private PinEventListener pinEventListener = new PinEventListener();
    
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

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
        }
        return true;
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
}
