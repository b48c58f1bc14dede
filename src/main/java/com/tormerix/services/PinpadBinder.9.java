package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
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
import java.security.spec.RSAPublicKeySpec;

public class PinpadBinder extends BaseService {


    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean beep = true;
    private boolean ListenerLock =false;
    private boolean isDukptKey =false;
    private String AlgPaddingMode="RSA/ECB/PKCS1Padding";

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

        for (int i = 0; i< (16-data.length()); i++) {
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


    @JavascriptInterface
    public int calMacForDukpt(int iGroupIdx,
                              int iRdKey,
                              byte[] pInData,
                              PosByteArray pTag,
                              PosByteArray pOutData) {
        LogUtil.si(PinpadBinder.class,"进入calMacForDukpt:"+ BCDHelper.bcdToString(pInData,0,pInData.length));

        return mPosSecManager.PedGetMacDukpt(iGroupIdx,iRdKey,pInData,pTag,pOutData);
    }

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

    @JavascriptInterface
    public int getKsnForNextTime(int iGroupIdx,PosByteArray pOutKsn) {
        LogUtil.si(PinpadBinder.class,"进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(iGroupIdx,pOutKsn);
    }

    @JavascriptInterface
    public int IncreaseKsn(int iGroupIdx) {
        LogUtil.si(PinpadBinder.class,"进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(iGroupIdx);
    }



    @JavascriptInterface
    public void setPinpadBeep(boolean enable) {
        this.beep = enable;
    }

    @JavascriptInterface
    public void setPinpadClickBeepAssert(@NonNull String path) throws IOException {
        FileOperate.copyFileToSD(this.androidContext, path, "/sdcard/pinpadService/raw/", "beep.wav");
        LogUtil.si(PinpadBinder.class,"Click文件是否存在"+new File("/sdcard/pinpadService/raw/beep.wav").exists());
        LogUtil.si(PinpadBinder.class,"Is it The Click file exists "+new File("/sdcard/pinpadService/raw/beep.wav").exists());
    }

    @JavascriptInterface
    public void setPinpadVoiceAssert(@NonNull String path) throws IOException {
        FileOperate.copyFileToSD(this.androidContext, path, "/sdcard/pinpadService/raw/", "voice.wav");
        LogUtil.si(PinpadBinder.class,"Click文件是否存在"+new File("/sdcard/pinpadService/raw/voice.wav").exists());
        LogUtil.si(PinpadBinder.class,"Is it The Click file exists "+new File("/sdcard/pinpadService/raw/voice.wav").exists());
    }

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

    @JavascriptInterface
    public void removeRSAKey(int rsaIndex) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        KeyTools.DeleteKey(rsaIndex,18);
        KeyTools.DeleteKey(rsaIndex,17);
    }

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

        byte[]decData=new byte[decryptedIndexEnd-decryptedIndexStart];
        byte[]tmp=decryptByRsaPri(rsaIndex,encryptedData);
        validateNull(tmp,"decryptByRsaPri data");
        System.arraycopy(tmp,decryptedIndexStart,decData,0,decryptedIndexEnd-decryptedIndexStart);
        return loadProtectKeyByArea(destArea,BCDHelper.bcdToString(decData,0,decData.length));
    }

    public byte[] signBySha256WithRsa(int rsaIndex, String signdata) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);

        Signature instance=Signature.getInstance("SHA256withRSA");
        instance.initSign(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex,18)));
        instance.update(signdata.getBytes("UTF-8"));
        return instance.sign();
    }

    public boolean verifySignBySha256WithRsa(int rsaIndex,byte[] signature, String data) throws Exception {
        validateMinNumber(rsaIndex,"rsa index",0);
        validateMaxNumber(rsaIndex,"rsa index",20);
        Signature instance=Signature.getInstance("SHA256withRSA");
        instance.initVerify(getPublicKey(KeyTools.GetKeyBytes(rsaIndex,17)));
        instance.update(data.getBytes("UTF-8"));
        return instance.verify(signature);
    }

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
    public boolean KeyTlkExists(int pin_entry_type) {
        return KeyExists(pin_entry_type, 0, 1);
    }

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

}
