package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
	private OnPinInputListener pinpad_listener = null;
	 private SpFunctions spdev = new SpFunctions();
	 private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();;
     private GlobalTransData mPosApp = GlobalTransData.getInstance();
     private PinEventListener pinEventListener = new PinEventListener();

     private boolean ListenerLock = false;
     private boolean isDukptKey = false;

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

    private class PinEventListener implements PosSecurityManager.EventListener {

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

                    PinpadBinder.this.pinpad_listener.onConfirm((String)null, true);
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
