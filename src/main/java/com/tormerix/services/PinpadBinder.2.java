package com.tormerix.services;

import android.content.Intent;
import android.support.annotation.NonNull;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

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
        if ((ret = spdev.PedWriteTMK(keyByte, 61, keyByte.length)) != 0) {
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
        } catch (Exception exception1) {
        }
        KeyTools.SaveUploadKeyFile(3, 1, mkid, 0, key, 1);
        sTlk();
        return true;
    }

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

    private void sTlk() {
        LogUtil.si(PinpadBinder.class, "sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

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
                    tempKsn[i] = (byte) (ksn[i] & ksnmask[i]);
                }
                LogUtil.si(PinpadBinder.class, "tempKsn:" + BCDHelper.bcdToString(tempKsn, 0, tempKsn.length));
                byte[] tempBdk = new byte[16];
                for (int i = 0; i < bdk.length; i++) {

                    tempBdk[i] = (byte) (bdk[i] ^ keymask[i]);
                }
                LogUtil.si(PinpadBinder.class, "tempBdk:******");
                int ret = mPosSecManager.PedCalcDesEx(3, bdk, tempKsn, iv, encryptData);
                LogUtil.si(PinpadBinder.class, "ret:" + ret);
                if (ret != 0) {
                    return null;
                }
                LogUtil.si(PinpadBinder.class, "ipek1:******");
                mPosSecManager.PedCalcDesEx(3, tempBdk, tempKsn, iv, encryptData2);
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

    private byte[] mac(@NonNull String data, int areaIndex) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(PinpadBinder.class, "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(PinpadBinder.class, "The data length of the incoming calculation of MAC is " + data.length() + "noninteger，need to be complemented");
            data = new StringBuilder(String.valueOf(data)).append('0').toString();
        }
        return mac(BCDHelper.stringToBcd(data, data.length()), areaIndex);
    }

    private byte[] mac(@NonNull byte[] input, int keyIndex) throws Exception {

        int start = 0;
        int LRC_Size = 8;
        int j = 0;
        byte[] Data_LRC = null;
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
        String TM3 = PSAM.bytes2HexString(PSAM.subByte(hexLrc, 0, LRC_Size));
        LogUtil.si(PinpadBinder.class, "TM3:" + TM3);
        LogUtil.si(PinpadBinder.class, "encryptDataByindex:[index] = " + keyIndex + " [data] = " + TM3);
        String TM4das = encryptDataByindex(keyIndex, TM3);
        LogUtil.si(PinpadBinder.class, "TM4--das:" + TM4das);
        byte[] a = PSAM.hexString2Bytes(TM4das);
        String TM4 = PSAM.bytes2HexString(a);
        LogUtil.si(PinpadBinder.class, "TM4:" + TM4);
        String TM5 = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(a, PSAM.subByte(hexLrc, 8, 16))));
        LogUtil.si(PinpadBinder.class, "TM5:" + TM5);
        byte[] mac = PSAM.subByte(TM5.getBytes(), 0, 8);
        return mac;
    }

    private byte[] macSM4(@NonNull String data, int areaIndex) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(PinpadBinder.class, "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(PinpadBinder.class, "The data length of the incoming calculation of macSM4 is " + data.length() + "noninteger，need to be complemented");
            data = new StringBuilder(String.valueOf(data)).append('0').toString();
        }
        return macSM4(BCDHelper.stringToBcd(data, data.length()), areaIndex);
    }
}
