package com.tormerix.services;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * pinpad服务类
 */
public class PinpadBinder extends BaseService {

    private OnPinInputListener pinpad_listener = null;
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean beep = true;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    private sensorBroadcastReceiver receiver=null;
    /**
     * 进行磁道DES加密，返回加密后的数据
     *
     * @param mkid     主密钥ID 范围[1,1000]
     * @param checkStr 需加密信息
     * @return 加密后数据
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, @NonNull String checkStr) throws Exception  {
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

            SpFun.PedDes(63, tempLen, srcData, destData, 1);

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
        inputOnlinePinByArea(area,mkid, 60 * 1000, pan, pinLengthlimit);
    }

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
            if (AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
                LogUtil.si(PinpadBinder.class,"存在系统pinpad服务！！使用系统服务");
                LogUtil.si(PinpadBinder.class,"Exist pinpad system service!Use system services");
                this.pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);
                androidContext.registerReceiver(this.pinpadBroadcastReceiver, new IntentFilter("recvpinblock"));
                Intent intent = new Intent("startgetpinblock");
                intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
                intent.putExtra("panblock", pan);
                intent.putExtra("timeout", "60000");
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

}
