/*
 * Exposes the device's indicator lights to JavaScript through PosAccessoryManager, and switches
 * the scanner light. Both enableLedIndex overloads check the index against ledTypes, then either
 * switch a light or set it flashing, and return true. The scanner light methods act only when
 * Property reports that its API exists.
 */
package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * 描述: 获取LED灯的接口提供给js
 */
public class LEDBinder extends BaseService{
    private PosAccessoryManager mPosAccessoryManager;
    /**
     * Only these four index values are accepted by the enableLedIndex overloads.
     */
    private static final int[] ledTypes = {16, 32, 128, 64};

    public LEDBinder(@NonNull Context androidContext){
        this.androidContext = androidContext;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }


    /**
     * 开启/关闭 led指示灯
     * @param ledIndex  灯的索引
     * @param isEnable  是否开启
     */
    @JavascriptInterface
    public boolean enableLedIndex(int ledIndex, boolean isEnable) throws Exception {
        LogUtil.si(LEDBinder.class, "led");
        // The check runs before the manager is called, so the hardware call happens only after
        // validateInclude returns normally.
        validateInclude(ledIndex, "idx", ledTypes);

        mPosAccessoryManager.setLed(ledIndex, isEnable);
        return true;
    }

    /**
     * 设置 led指示灯闪烁
     * @param ledIndex  灯的索引
     */
    @JavascriptInterface
    public boolean enableLedIndex(int ledIndex, int ledOnTime, int ledOffTime) throws Exception {
        LogUtil.si(LEDBinder.class, "led");
        validateInclude(ledIndex, "idx", ledTypes);

        // The on and off times are passed to the manager unchanged; this code does not check their
        // range.
        mPosAccessoryManager.setLedFlash(ledIndex, ledOnTime, ledOffTime);
        return true;
    }


    /**
     * 开启条码枪灯光照明
     */
    public void openScannerLed(){
        if (Property.getInstance().isGetSpNumApiExist()){
            // spNum is one-based here: an spNum of 1 becomes index 0.
            PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum - 1, true);
        }
    }

    /**
     * 关闭条码枪灯光照明
     */
    public void closeScannerLed(){
        if (Property.getInstance().isGetSpNumApiExist()){
            PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum - 1, false);
        }
    }
}
