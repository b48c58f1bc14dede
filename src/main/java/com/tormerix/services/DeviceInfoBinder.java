/*
 * Exposes terminal identity, version and clock data to WebView JavaScript. Most methods forward to
 * PosAccessoryManager.getVersion with a fixed selector; the rest read android.os.Build, return
 * constants or pass a date-time byte array through.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfoBinder extends BaseService {
    public DeviceInfoBinder(@NonNull Context androidContext ) {
        this.androidContext = androidContext;
    }
    @SuppressLint("NewApi")
    @JavascriptInterface
    public  String getSN() throws Exception {
        LogUtil.si(DeviceInfoBinder.class,"getSN :"+PosAccessoryManager.getDefault().getVersion(7));
        // getVersion is called twice, once for the log and once for the return value.
        return  PosAccessoryManager.getDefault().getVersion(7);
    }
    @Deprecated
    @JavascriptInterface
    public  String getVID() throws Exception {
        // Always returns null.
        return null;
    }
    @JavascriptInterface
    public  String getVName() throws Exception {
        return Build.MANUFACTURER;
    }
    @JavascriptInterface
    public  String getKSN() throws Exception {
        return PosAccessoryManager.getDefault().getVersion(8);
    }
    @JavascriptInterface
    public  String getSDKVersion() throws Exception {
        // A fixed string, not read from the device.
        return "2.0.37.20200619";
    }
    public  String getDeviceType() throws Exception {
        return Build.MODEL;
    }
    @JavascriptInterface
    public void setSpTime(@NonNull byte[] time)throws Exception {
        // The byte array goes through unchanged, so its layout is whatever setDateTime accepts.
        PosAccessoryManager.getDefault().setDateTime(time);
    }
    @JavascriptInterface
    public byte[] getSpTime() throws Exception {
        return PosAccessoryManager.getDefault().getDateTime();
    }
    @JavascriptInterface
    public String getSystemVersion(){
        return PosAccessoryManager.getDefault().getVersion(3);
    }
    @JavascriptInterface
    public String getSystemSpVersion(){
        // getSystemSpVersion and getSpVersion both use selector 1 and so return the same value.
        return PosAccessoryManager.getDefault().getVersion(1);
    }
    @JavascriptInterface
    public String getSpVersion(){
        return PosAccessoryManager.getDefault().getVersion(1);
    }
}
