package com.tormerix.services;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;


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
                if (iRet > 0) {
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

}
