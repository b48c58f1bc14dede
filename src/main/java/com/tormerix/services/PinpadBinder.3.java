package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = 1;//密码键盘模式 0：乱序模式 1：有序模式
    private byte[] randomKeys=null;//乱序模式时模拟输入的键盘值
    private int SpButtonNum=0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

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

    public void setPinpadLayout(@NonNull byte[] bufIn) throws Exception{
        setPinpadLayout(bufIn,false);
    }

    /**
     * 设置密码键盘键值
     */
    @JavascriptInterface
    public void setPinpadLayout(@NonNull byte[] bufIn,boolean cancleMode)throws Exception {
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
        if(bufIn.length == 96){
            cancleMode = false;
        }
        LogUtil.si(PinpadBinder.class, "cancleMode:" + cancleMode);
        LogUtil.si(PinpadBinder.class,"ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());
        System.arraycopy(bufIn,0,bufnew,0,bufIn.length);
        if(keyBoardMode == 0){//若是乱序模式，则需转换按键键值为乱序且与按键坐标位置对应
            byte[] bufRandom= new byte[bufnew.length];
            PinpadBinder.this.switchFixToRandomBytes(bufRandom,bufnew,randomKeys);
            LogUtil.si(PinpadBinder.class, "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(bufRandom, bufRandom.length));
            LogUtil.si(PinpadBinder.class, "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper.hex2DebugHexString(bufRandom, bufRandom.length));
            if (Property.getInstance().ifSupportPinPadCancleMode()) {
                iRet = mPosSecManager.PedSetKeyLayoutEx(bufRandom, 0, cancleMode);
            }else {
                iRet = mPosSecManager.PedSetKeyLayout(bufRandom, 0);
            }
        }else{//有序模式，无需转换
            if (Property.getInstance().ifSupportPinPadCancleMode()) {
                    iRet = mPosSecManager.PedSetKeyLayoutEx(bufnew, 0, cancleMode);
            }else {
                iRet = mPosSecManager.PedSetKeyLayout(bufnew, 0);
            }

        }
        LogUtil.si(PinpadBinder.class, "inputOnlinePin:PedSetKeyLayout iret = " + iRet);
    }

    @JavascriptInterface
    public String getRandom(int len) throws Exception{
        PosByteArray posByteArray = spdev.getRandom(len);
        LogUtil.si(PinpadBinder.class, "获取随机数byte为：" + BCDHelper.bcdToString(posByteArray.buffer,0,posByteArray.buffer.length));
        LogUtil.si(PinpadBinder.class, "Get the random number byte is：" + BCDHelper.bcdToString(posByteArray.buffer,0,posByteArray.buffer.length));
        return BCDHelper.bcdToString(posByteArray.buffer,0,len);//将bcd码转为String
    }

    @JavascriptInterface
    public void ClosePinpad() {
        mPosSecManager.PedCancelPinBlock();
    }

    /**
     * @param aucCheckBufIn 校验值，可null
     */
    @JavascriptInterface
    public boolean LoadKey(int iSrcKeyType, int iSrcIdx, int iDstKeyType, int iDstKeyIdx, int iDstKeyLen,
                           @NonNull byte[] bufIn, int mode,byte[]aucCheckBufIn) throws Exception {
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

}
