/*
 * Starts an external location service when constructed, then relays its location broadcasts to a
 * caller-supplied callback. startGPS stores the callback, registers a receiver for location
 * broadcasts and sends a start broadcast. Each location broadcast fills one shared GpsSource
 * object, which is then handed to the callback. closeGPS unregisters the receiver and sends a stop
 * broadcast. The receiverRegistered flag keeps registration and unregistration paired however
 * often either method is called.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

/**
 * 描述: 获取GPS服务
 */
public class GPSBinder extends BaseService {
    /**
     * Created on the first location broadcast and reused after that, so every callback receives
     * the same object, refilled from the newest broadcast.
     */
    private GpsSource gps = null;   //获取到的GPS信息
    /**
     * Only initGPS sets this to false, when startService throws; startGPS reads it to report an
     * error through the callback.
     */
    private boolean ifCanGpsWork = true;    //终端是否安装GPS
    private OnGpsCallBack gpsCallBack = null;   //GPS回调
    /**
     * Stops repeated startGPS calls from registering twice, and stops closeGPS from unregistering
     * a receiver that Android does not hold, which throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;   //广播是否已注册

    //初始化GPS
    public GPSBinder(@NonNull Context androidContext) throws Exception {
        LogUtil.si(GPSBinder.class, "创建GPS句柄");
        LogUtil.si(GPSBinder.class, "Create a GPS handle");

        this.androidContext = androidContext;
        // Any exception from initGPS propagates here, so construction fails when the location
        // service cannot be started.
        initGPS();        //初始化GPS
    }

    /**
     * 初始化GPS
     */
    @JavascriptInterface
    private void initGPS() throws Exception {
        LogUtil.si(GPSBinder.class, "初始化GPS服务");
        LogUtil.si(GPSBinder.class, "Initialize the GPS service");
        try {
            // Setting both the action and the package makes the intent explicit, which newer
            // Android versions require for startService.
            Intent intent = new Intent();
            intent.setAction("com.mdm.location.service");
            intent.setPackage("com.mdm.location");
            androidContext.startService(intent);
        } catch (Exception e) {
            // Any failure to start the service is rethrown as a message asking for the service
            // package to be installed.
            ifCanGpsWork = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent1) {
            if (intent1 != null) {
                String action = intent1.getAction();
                LogUtil.si(getClass(), "获取GPS定位广播");
                LogUtil.si(getClass(), "Get GPS location broadcasts");
                // Other actions are ignored; the extras read below are only logged, because
                // GpsSource reads the intent itself.
                if (action.equals("bd.request.location")) {
                    String latitude = intent1.getStringExtra("latitude"); //纬度
                    LogUtil.si(getClass(), latitude);
                    String longitude = intent1.getStringExtra("lontitude");  //经度
                    LogUtil.si(getClass(), longitude);
                    String retkTime = intent1.getStringExtra("time");    //定位时间
                    LogUtil.si(getClass(), retkTime);
                    String radius = intent1.getStringExtra("radius");    //半径
                    LogUtil.si(getClass(), radius);
                    String description = intent1.getStringExtra("msg");  //相关描述
                    LogUtil.si(getClass(), description);
                    if (gps == null){
                        gps = new GpsSource();
                    }
                    gps.initGps(intent1);   //初始化GPS

                    // Broadcasts that arrive before startGPS has stored a callback still update
                    // gps but notify no one.
                    if (gpsCallBack != null){   //回调
                        gpsCallBack.onGetGps(gps);
                    }

                }
            }
        }
    };


    /**
     * 启动GPS
     */
    @JavascriptInterface
    public void startGPS(@NonNull OnGpsCallBack onGpsCallBack) {
        LogUtil.si(GPSBinder.class, "启动GPS服务请求");
        LogUtil.si(GPSBinder.class, "Start the GPS service request");

        if (!ifCanGpsWork){
            onGpsCallBack.onError("GPS service is not installed，unable to provide service");;
        }

        // Replaces any earlier callback, so only the most recent caller of startGPS receives
        // locations.
        gpsCallBack = onGpsCallBack;

        //注册服务广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bd.request.location");
        if (!receiverRegistered) {
            androidContext.registerReceiver(mReceiver, intentFilter);
            receiverRegistered = true;
        }

        //发送开启服务广播
        Intent intent2 = new Intent();
        intent2.setAction("bd.start.location");
        // The start broadcast is sent on every call, even when the receiver was already
        // registered.
        androidContext.sendBroadcast(intent2);
    }

    /**
     * 关闭GPS服务
     */
    @JavascriptInterface
    public void closeGPS(){
        LogUtil.si(GPSBinder.class, "关闭GPS服务");
        LogUtil.si(GPSBinder.class, "Close the GPS service");

        // Unregister first, so broadcasts sent before the stop takes effect no longer reach the
        // callback.
        if (receiverRegistered) {
            androidContext.unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }

        //发送停止服务广播
        Intent intent2 = new Intent();
        intent2.setAction("bd.stop.location");
        androidContext.sendBroadcast(intent2);
    }


}
