package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.SpFunctions;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();

    /**
     * CBC模式数据加密
     */
    public String encryptDataCBCByArea(int area,int mkid,int keyType,@NonNull String data,@NonNull String iv) throws Exception{
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(),"iv",16);
        validateMinNumber(data.length(), "data", 16);

        if(!OwnerPermission(area,mkid,keyType)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());
		pData = MacUtil.XorBcd(pData, BCDHelper.stringToBcd(iv, iv.length()), 8);

		String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 3);
				}else{
					return null;
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,3);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 3);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * SM4数据加密
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception{
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,keyType)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
                    throw new Exception("Failed to load tpk");
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,1);
				}else{
                    throw new Exception("Failed to load tek");
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
                    throw new Exception("Failed to load tak");
				}
                break;
            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * 数据加密
     */
    @JavascriptInterface
    public String encryptDataByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception {

        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,keyType)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
                if(LoadTpkOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
					return null;
				}
                break;
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,1);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 1);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "加密后的数据:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));
        LogUtil.si(PinpadBinder.class, "Encrypted data:" + BCDHelper.hex2DebugHexString(pResult, pResult.length));

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

	/**
	 * 数据解密
	 */
	@JavascriptInterface
	public String decryptDataByArea(int area, int mkid, int keyType, @NonNull String data) throws Exception {

		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		if (!OwnerPermission(area, mkid, keyType)) {
			LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
			LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}

		byte[] pData = new byte[data.length() / 2 + data.length() % 2];
		pData = BCDHelper.stringToBcd(data, data.length());

		String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
		LogUtil.si(PinpadBinder.class, hex_data);
		byte[] pResult = new byte[pData.length];
		switch (keyType) {
			case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
			case 2: //DATA_KEY
				if (LoadTekOfArea(area, mkid)) {
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				} else {
					return null;
				}
				break;
			case 3: //MAC_KEY
				if (LoadTakOfArea(area, mkid)) {
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				} else {
					return null;
				}
				break;

			default:
				throw new Exception("KeyType does not exist");

		}
		LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
		LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

		String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
		LogUtil.si(PinpadBinder.class, hex_result);

		return BCDHelper.bcdToString(pResult, 0, pResult.length);
	}

    /**
     * CBC模式数据解密
     */
    public String decryptDataCBCByArea(int area,int mkid,int keyType,@NonNull String data,@NonNull String iv) throws Exception{
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(),"iv",16);
        validateMinNumber(data.length(), "data", 16);

        if(!OwnerPermission(area,mkid,keyType)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2: //DATA_KEY
                if(LoadTekOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,2);
				}else{
					return null;
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakOfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 2);
				}else{
					return null;
				}
                break;

            default:
                throw new Exception("KeyType does not exist");

        }
        pResult = MacUtil.XorBcd(pResult, BCDHelper.stringToBcd(iv, iv.length()), 8);
        LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
        LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

        String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
        LogUtil.si(PinpadBinder.class, hex_result);

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }


    /**
     * SM4数据解密
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data) throws Exception{
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(!OwnerPermission(area,mkid,keyType)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] pData = new byte[data.length() / 2 + data.length() % 2];
        pData = BCDHelper.stringToBcd(data, data.length());

        String hex_data = "bcdData[" + pData.length + "] :" + BCDHelper.hex2DebugHexString(pData, pData.length);
        LogUtil.si(PinpadBinder.class, hex_data);
        byte[] pResult = new byte[pData.length];
        switch (keyType){
            case 1: //PIN_KEY
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2: //DATA_KEY
                if(LoadTekSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult,0);
				}else{
                    throw new Exception("Failed to load tek");
				}
                break;
            case 3: //MAC_KEY
                if(LoadTakSM4OfArea(area,mkid)){
					spdev.PedDes(63, pData.length, pData, pResult, 0);
				}else{
                    throw new Exception("Failed to load tak");
				}
                break;
            default:
                throw new Exception("KeyType does not exist");

        }
        LogUtil.si(PinpadBinder.class, "解密后的数据:" + new String(pResult));
        LogUtil.si(PinpadBinder.class, "Decryption data:" + new String(pResult));

        String hex_result = BCDHelper.hex2DebugHexString(pResult, pResult.length);
        LogUtil.si(PinpadBinder.class, hex_result);

        return BCDHelper.bcdToString(pResult, 0, pResult.length);
    }

    /**
     * MAC计算
     */
    @JavascriptInterface
    public String calcMACByArea(int area,int mkid ,@NonNull String data ,int macMode) throws Exception {

        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3 && macMode != 4){
			Exception e = new Exception("MAC加密模式错误");
			LogUtil.se(PinpadBinder.class, e);
            e = new Exception("MAC encryption mode error");
            LogUtil.se(PinpadBinder.class, e);
            throw new Exception("MAC encryption mode error");
        }

        if(!OwnerPermission(area,mkid,4)){
            LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
            LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if(LoadTakOfArea(area,mkid)){
            //TAK加密
            if(macMode == 3){
                try {
                    byte[] pMac;
                    pMac = mac(data, 63);
                    return BCDHelper.bcdToString(pMac, 0, pMac.length);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            if(macMode == 4){
                macMode = 3;
            }
            byte[] mac = new byte[16];
            byte[] macOut = new byte[8];
            byte[] pData = new byte[data.length() / 2 + data.length() % 2];
            byte[] pData1 = data.toString().getBytes();
            pData = BCDASCII.fromASCIIToBCD(pData1, 0, pData1.length, false);
            spdev.PedGetMac(62, pData.length, pData, mac, macMode);
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macOut, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, 8));
            return BCDHelper.bcdToString(macOut, 0, 8);
        }else{
            throw new Exception("Failed to load TAK");
        }

    }

	/**
	 * SM4 MAC计算
	 */
	@JavascriptInterface
	public String calcMACSM4ByArea(int area, int mkid, @NonNull String data, int macMode) throws Exception {

		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		if(macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3 && macMode != 4){
            Exception e = new Exception("MAC加密模式错误");
			LogUtil.se(PinpadBinder.class, e);
            e = new Exception("MAC encryption mode error");
            LogUtil.se(PinpadBinder.class, e);
            throw new Exception("MAC encryption mode error");
        }

		if (!OwnerPermission(area, mkid, 4)) {
			LogUtil.se(PinpadBinder.class, "用户非法，请添加owner列表");
			LogUtil.se(PinpadBinder.class, "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}
		if (LoadTakSM4OfArea(area, mkid)) {
			//TAK加密
			if (macMode == 3) {
                try {
                    byte[] pMac;
                    pMac = macSM4(data, 63);
                    return BCDHelper.bcdToString(pMac, 0, pMac.length);
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            if(macMode == 4){
                macMode = 3;
            }
            byte[] mac = new byte[16];
            byte[] macOut = new byte[8];
            byte[] pData = new byte[data.length() / 2 + data.length() % 2];
            byte[] pData1 = data.toString().getBytes();
            pData = BCDASCII.fromASCIIToBCD(pData1, 0, pData1.length, false);
            spdev.PedGetMac(62, pData.length, pData, mac, macMode);
            System.arraycopy(mac, 0, macOut, 0, 8);
            LogUtil.si(PinpadBinder.class, "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macOut, 8));
            LogUtil.si(PinpadBinder.class, "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macOut, 8));
            return BCDHelper.bcdToString(macOut, 0, 8);

		} else {
			throw new Exception("Failed to load TAK");
		}

	}
}
