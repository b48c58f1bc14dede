/*
 * Static helpers for converting between Bitmap and PNG bytes, checking timeouts, gating operations
 * on a minimum SDK version string held by ServiceManager, and correcting one known malformed
 * device serial number. The helpers share no state; the two version checks differ only in whether
 * an equal build number passes.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {
    /**
     * Bitmap to byte[]
     */
    public static byte[] getBytes(Bitmap bitmap) {
        LogUtil.si(AppTools.class, "Convert from bitmap to byte array");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not affect the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Recycles the caller's bitmap, so it must not be drawn or reused after this call.
        bitmap.recycle();
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.si(AppTools.class, "Convert from bitmap to byte array over");
        return bytes;
    }

    /**
     * byte[] to Bitmap
     */
    public static Bitmap getBitmap(byte[] bytes) {
        if(bytes!=null) {
            // Returns null for null input; BitmapFactory also returns null when the bytes are not
            // a decodable image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }

    }

    /**
     * isTimeout
     */
    public static boolean isTimeout(long beginTime, int timeout) {
        // Unlike the SerialPortBinder version there is no grace period: it expires as soon as
        // elapsed time exceeds timeout, and a negative timeout never expires.
        if(timeout<0){
            return false;
        }

        long endTime =System.currentTimeMillis();
        if((endTime-beginTime)>timeout) {
            return true;
        } else {
            return false;
        }
    }

    public static void validateSdkVersion(String sdkVersionLimit) throws Exception {
        LogUtil.si(KeyTools.class, "validateSdkVersion");
        // A limit without both "." and "_" skips the check entirely and the method returns
        // normally.
        if(sdkVersionLimit != null && sdkVersionLimit.contains(".") && sdkVersionLimit.contains("_")){
            if(ServiceManager.getInstence().SDK_VERSION!=null && ServiceManager.getInstence().SDK_VERSION.contains(".") && ServiceManager.getInstence().SDK_VERSION.contains("_")) {
                String[] sdkVersionLimitNumber = sdkVersionLimit.split("_");
                String[] sdkVersionOfDevice = ServiceManager.getInstence().SDK_VERSION.split("_");
                String[] version1Number = sdkVersionLimitNumber[0].split(".");
                String[] version2Number = sdkVersionOfDevice[0].split(".");
                // Only the number after the first "_" is compared; parseInt throws
                // NumberFormatException if that part is not numeric.
                int initNumber = Integer.parseInt(sdkVersionLimitNumber[1]);
                int currentNumber = Integer.parseInt(sdkVersionOfDevice[1]);
                // Strictly greater: with limit "1.2_5", device "1.3_6" passes but device "1.3_5"
                // throws.
                if (currentNumber > initNumber) {
                    return;
                } else {
                    throw new Exception("It is not allowed to perform this operation on a lower than " + sdkVersionLimit + " version");
                }
            } else {
                throw new Exception("It is not allowed to perform this operation on a lower than " + sdkVersionLimit + " version.");
            }
        }
    }

    public static void validateSdkVersionL(String sdkVersionLimit) throws Exception {
        LogUtil.si(KeyTools.class, "validateSdkVersionL");
        if(sdkVersionLimit != null && sdkVersionLimit.contains(".") && sdkVersionLimit.contains("_")){
            if(ServiceManager.getInstence().SDK_VERSION!=null && ServiceManager.getInstence().SDK_VERSION.contains(".") && ServiceManager.getInstence().SDK_VERSION.contains("_")) {
                String[] sdkVersionLimitNumber = sdkVersionLimit.split("_");
                String[] sdkVersionOfDevice = ServiceManager.getInstence().SDK_VERSION.split("_");
                String[] version1Number = sdkVersionLimitNumber[0].split(".");
                String[] version2Number = sdkVersionOfDevice[0].split(".");
                int initNumber = Integer.parseInt(sdkVersionLimitNumber[1]);
                int currentNumber = Integer.parseInt(sdkVersionOfDevice[1]);
                // Same as validateSdkVersion except an equal number passes, so limit "1.2_5" with
                // device "1.3_5" is allowed.
                if (currentNumber >= initNumber) {
                    return;
                } else {
                    throw new Exception("It's not allowed to be below " + sdkVersionLimit + " this operation is performed on the version");
                }
            } else {
                throw new Exception("It's not allowed to be below " + sdkVersionLimit + " this operation is performed on the version");
            }
        }
    }
    public static void validateApiIsExist(boolean isIti) throws Exception {
        // Throws unless the caller passes true, letting callers turn a state flag into an
        // exception.
        if(isIti) {
            return;
        }else {
            throw new Exception("The device has not been opened，wrong operation!");
        }
    }


    /**
     * SN号码
     * @param promDeviceSn 获取到的sn号
     * @return 修正后的sn号
     */
    public static String getFixedDeviceSn(String  promDeviceSn){
        LogUtil.si(AppTools.class, "getFixedDeviceSn = " + promDeviceSn );
        // The input must be non-null, since startsWith is called on it directly.
        String fixedSn = promDeviceSn ;
        String needProcessedSN = "0000150400001504";//需要处理的设备号
        // replace rewrites every occurrence of the 16-character pattern, not only the prefix:
        // "0000150400001504ABC" becomes "00001504ABC".
        if (fixedSn.startsWith(needProcessedSN)) {
            LogUtil.se(AppTools.class, "You need to process the serial number!");
            fixedSn = fixedSn.replace(needProcessedSN, "00001504");
        }
        LogUtil.si(AppTools.class, "fixedSn = " + fixedSn);
        return fixedSn;
    }

}
