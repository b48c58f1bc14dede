/*
 * Drives the terminal buzzer through PosAccessoryManager, as one continuous tone or as a run of
 * tones with pauses played on a background thread. Construction keeps the manager and stores the
 * service-processor version in GlobalTransData. setSuccBeep only records a time and frequency in
 * the Property singleton for other code to read.
 */
package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService {

    private PosAccessoryManager mPosAccessoryManager;

    public BeeperBinder(@NonNull Context androidContext) {
        LogUtil.si(BeeperBinder.class,"获取BeeperBinder");
        LogUtil.si(BeeperBinder.class,"Get BeeperBinder");
        this.androidContext = androidContext;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        // The assignment to GlobalTransData.spVersion happens inside the log argument, so removing
        // or disabling this log line would also drop that stored value.
        LogUtil.si(BeeperBinder.class,"spVersion = " + (GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion()));
    }

    /**
     * @param timeout    蜂鸣器响的时间
     * @param frequency  蜂鸣器响的频率
     */
    public void setSuccBeep(int timeout,int frequency){
        // Nothing sounds here: timeout is stored as the beep time and frequency as the beep
        // frequency.
        Property.getInstance().setBeepFreq(frequency);
        Property.getInstance().setBeepTime(timeout);
    }

    /**
     * 发出蜂鸣器声音，声音总时长 = timeout
     * @param timeout    蜂鸣器响的时间
     * @param frequency  蜂鸣器响的频率
     * @param voice  声音大小
     */
    @JavascriptInterface
    public void beep(int timeout,int frequency,int voice) throws Exception {

        LogUtil.si(BeeperBinder.class,"beep");
        validateMinNumber(timeout, "time", 0);
        validateMinNumber(frequency, "frequency", 0);
        validateMinNumber(voice, "voice", 0);
        // A single setBeep call turns the buzzer on for timeout at the given frequency.
        mPosAccessoryManager.setBeep(true,frequency,timeout);

    }

    /**
     * 间断性发出蜂鸣器声音，声音总时长 = ontime * number + offtime * (number-1)
     * @param ontime   每次响的时间
     * @param offtime  两次响之间停的时间
     * @param number   蜂鸣器响的次数
     * @param frequency    蜂鸣器响的频率
     * @param voice  声音大小
     */
    public void beep(final int ontime, final int offtime , final int number , final int frequency ,int voice) throws Exception {
        LogUtil.si(BeeperBinder.class,"beep");
        validateMinNumber(ontime, "ontime", 0);
        validateMinNumber(offtime, "offtime", 0);
        validateMinNumber(number, "number", 0);
        validateMinNumber(frequency, "frequency", 0);
        validateMinNumber(voice, "voice", 0);
        // The pattern runs on its own thread, so this method returns right after start(). Any
        // exception inside, including an interrupted sleep, is printed and swallowed, and the
        // caller never sees it.
        Thread buzzerThread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    for (int i = 0; i < number; i++) {
                        mPosAccessoryManager.setBeep(true, frequency, ontime);
                        // Sleeps come only between tones. With ontime 200, offtime 100 and number
                        // 3, setBeep is called three times with two 100 ms sleeps, and number 0
                        // makes no call at all.
                        if(i < number -1) {
                            Thread.sleep(offtime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        buzzerThread.start();
    }

}
