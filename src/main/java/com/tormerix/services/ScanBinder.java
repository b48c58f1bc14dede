/*
 * Exposes barcode scanning to JavaScript callers through the JavascriptInterface methods. Each
 * start method checks the timeout and callback, stores the callback, puts the timeout in the
 * shared GlobalTransData singleton, and registers a new BarcodeBroadcastReceiver for the current
 * result action. It then either opens a local capture activity or broadcasts a scan request to a
 * system scan service, chosen by system properties read on every call. The setters change the
 * result action, the continuous-scan timeout and a property. They only take effect for start calls
 * made after them, and initForScanService writes the properties that steer that choice.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

/**
 * Holds one callback and one receiver reference at a time. Every start method overwrites both
 * fields, so the fields always refer to the most recent start call.
 */
public class ScanBinder extends BaseService{

    /**
     * Callback from the latest start call. It is handed to the receiver that is built right after
     * it is assigned.
     */
    private OnBarcodeCallBack barcode_callback = null;
    /**
     * Receiver registered by the latest start call. A later start call builds and registers a new
     * one and replaces this reference.
     */
    private BarcodeBroadcastReceiver receiver = null;
    /**
     * Action string used for the receiver's IntentFilter, and sent as the "action" extra to the
     * local capture activities. Changing it through setScanBroadCast affects only start calls made
     * afterwards.
     */
    private String ScanBroadCast = "BarcodeResultAction";
    /**
     * Sent only by the two uninterrupted start methods, and only on the service branch. It stays 0
     * until setContinueScanTimeout is called.
     */
    private  int continueTimeout = 0;
    public ScanBinder(@NonNull Context context){
        LogUtil.si(ScanBinder.class,"创建扫码句柄");
        LogUtil.si(ScanBinder.class,"Create the scan handle");
        // Every start and stop method uses this context to register receivers, start activities
        // and send broadcasts.
        androidContext = context;
    }


    /**
     * 开启扫码服务
     * @param timeout  超时时间，单位:ms
     * @param barcodeCallBack 扫码结果回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScan(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            // Both checks run before any field is written. If one throws, the previous callback,
            // timeout and receiver are left as they were.
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        // The local-activity intent below carries no timeout extra, so this shared singleton is
        // the only place that path leaves the timeout. The service branches read it back from
        // here.
        GlobalTransData.getInstance().ScanTimeout = timeout;
        // The two-argument receiver is the single-scan form; the uninterrupted methods pass a
        // third argument of true.
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(ScanBinder.class,"receiver为空");
            LogUtil.si(ScanBinder.class, "receiver is empty");
        }
        if (androidContext==null){
            LogUtil.si(ScanBinder.class, "mContext为空");
            LogUtil.si(ScanBinder.class, "mContext is empty");
        }
        LogUtil.si(ScanBinder.class, "GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        // Registering before the scanner is launched or asked to scan means a result broadcast on
        // ScanBroadCast already has a listener when it arrives.
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        // The comparison is exact and case-sensitive. A missing property or any value other than
        // "true" (for example "TRUE" or "1") selects the local activity path.
        if (s == null || !s.equals("true")) {
            // This check runs only on the local path; the service branch skips it.
            DataVerify.getInstance().verifyScan();
            Intent intent = new Intent();
            //使用本地的资源，不用扫码服务的资源
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            // Passes the result action to the activity so that the broadcast it sends can match
            // the filter registered above.
            intent.putExtra("action", ScanBroadCast);
            androidContext.startActivity(intent);
        } else {//使用扫码服务的资源，不用本地资源
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            String use = AppUtil.getProp("ro.scan.ifusespecialscan", null);
            // The persist.sys. property is read only when the ro. property is absent. An ro. value
            // of "false" is used as is and is not overridden.
            if(use==null){
                use = AppUtil.getProp("persist.sys.usespecialscan", null);
            }
            //使用特殊处理
            if (use != null && use.equals("true")) {
                LogUtil.si(ScanBinder.class, "系统配置使用特殊扫码！");
                LogUtil.si(ScanBinder.class, "Special scan code for system configuration!");
                String type =  AppUtil.getProp("ro.scan.specialscantype", null);
                if(type==null){
                    // The lookup order is ro.scan.specialscantype, then
                    // persist.sys.specialscantype, then the default "1" when neither exists.
                    type = AppUtil.getProp("persist.sys.specialscantype", "1");
                }
                LogUtil.si(ScanBinder.class, "扫码编码"+type);
                LogUtil.si(ScanBinder.class,"Sweep code coding "+type);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                // The extra key is spelled the same as the property name, and it carries whichever
                // of the two properties, or the default, was found.
                intent.putExtra("ro.scan.specialscantype", type);
                // The extra is an int, so the long timeout is narrowed. Values up to
                // Integer.MAX_VALUE ms pass through unchanged.
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            } else {
                // This request carries only the timeout; no type is sent.
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 开启扫码服务
     * @param timeout  超时时间，单位:ms
     * @param ifNeedSwitch 是否需要硬件开关扫描
     * @param barcodeCallBack 扫码结果回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScan(long timeout, boolean ifNeedSwitch, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        // Same flow as the two-argument startScan, except that ifNeedSwitch is forwarded. It is
        // sent only in the special-scan broadcast; the local activity and the ZXING_SCAN request
        // never receive it.
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(ScanBinder.class,"receiver为空");
            LogUtil.si(ScanBinder.class, "receiver is empty");
        }
        if (androidContext==null){
            LogUtil.si(ScanBinder.class, "mContext为空");
            LogUtil.si(ScanBinder.class, "mContext is empty");
        }
        LogUtil.si(ScanBinder.class, "GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (s == null || !s.equals("true")) {
            DataVerify.getInstance().verifyScan();
            Intent intent = new Intent();
            //使用本地的资源，不用扫码服务的资源
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action", ScanBroadCast);
            androidContext.startActivity(intent);
        } else {//使用扫码服务的资源，不用本地资源
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            String use = AppUtil.getProp("ro.scan.ifusespecialscan", null);
            if(use==null){
                use = AppUtil.getProp("persist.sys.usespecialscan", null);
            }
            //使用特殊处理
            if (use != null && use.equals("true")) {
                LogUtil.si(ScanBinder.class, "系统配置使用特殊扫码！");
                LogUtil.si(ScanBinder.class, "Special scan code for system configuration!");
                String type =  AppUtil.getProp("ro.scan.specialscantype", null);
                if(type==null){
                    type = AppUtil.getProp("persist.sys.specialscantype", "1");
                }
                LogUtil.si(ScanBinder.class, "扫码编码"+type);
                LogUtil.si(ScanBinder.class,"Sweep code coding "+type);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", type);
                // This is the only place ifNeedSwitch is used.
                intent.putExtra("ifneedswitch", ifNeedSwitch);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 关闭扫码的硬件服务
     */
    @JavascriptInterface
    public void stopScan(){
        // Only broadcasts STOP_SCAN, whichever branch started the scan. The callback and receiver
        // fields are left as they are.
        LogUtil.si(ScanBinder.class,"准备关闭扫码");
        Intent intent = new Intent("android.intent.action.STOP_SCAN");
        androidContext.sendBroadcast(intent);

    }

    /**
     * 启动不间断扫码服务
     * @param timeout 最长超时时间，单位:ms
     * @param barcodeCallBack
     * @throws Exception
     */
    @JavascriptInterface
    public void startScanUninterrupt(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        // Continuous variant of startScan. The receiver is built with true, and the requests carry
        // ifContinue, plus continueTimeout on the service branch.
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        // The third argument of true builds the receiver in its continuous form, in contrast to
        // the single-scan starts.
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext,true);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(ScanBinder.class,"receiver为空");
            LogUtil.si(ScanBinder.class,"receiver is empty");
        }
        if (androidContext==null){
            LogUtil.si(ScanBinder.class,"mContext is empty");
        }
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (s == null || !s.equals("true")) {
            DataVerify.getInstance().verifyScan();
            Intent intent = new Intent();
            //使用本地的资源，不用扫码服务的资源
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action", ScanBroadCast);
            // On the local path the activity is told to keep scanning, but continueTimeout is not
            // passed; only the overall timeout in GlobalTransData is available there.
            intent.putExtra("ifContinue", true);
            androidContext.startActivity(intent);
        } else {//使用扫码服务的资源，不用本地资源
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            String use = AppUtil.getProp("ro.scan.ifusespecialscan", null);
            if(use==null){
                use = AppUtil.getProp("persist.sys.usespecialscan", null);
            }
            //使用特殊处理
            if (use != null && use.equals("true")) {
                LogUtil.si(ScanBinder.class, "系统配置使用特殊扫码！");
                LogUtil.si(ScanBinder.class, "Special scan code for system configuration!");
                String type =  AppUtil.getProp("ro.scan.specialscantype", null);
                if(type==null){
                    type = AppUtil.getProp("persist.sys.specialscantype", "1");
                }
                LogUtil.si(ScanBinder.class, "扫码编码"+type);
                LogUtil.si(ScanBinder.class,"Sweep code coding "+type);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", type);
                intent.putExtra("ifContinue", true);
                // Whatever setContinueScanTimeout last stored, or 0 if it was never called. It is
                // sent next to, not in place of, the overall timeout.
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue", true);
                // The ZXING_SCAN request gets the same continuous extras as the special-scan
                // request; only the type extra differs.
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 启动不间断扫码服务
     * @param target 扫描目标
     * @param timeout 最长超时时间，单位:ms
     * @param barcodeCallBack
     * @throws Exception
     */
    @JavascriptInterface
    public void startTargetScanUninterrupt(int target, long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        // Same as startScanUninterrupt, with target added to both service broadcasts. The local
        // activity intent carries no target.
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext,true);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(ScanBinder.class,"receiver为空");
            LogUtil.si(ScanBinder.class,"receiver is empty");
        }
        if (androidContext==null){
            LogUtil.si(ScanBinder.class,"mContext为空");
            LogUtil.si(ScanBinder.class,"mContext is empty");
        }
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (s == null || !s.equals("true")) {
            DataVerify.getInstance().verifyScan();
            Intent intent = new Intent();
            //使用本地的资源，不用扫码服务的资源
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action", ScanBroadCast);
            intent.putExtra("ifContinue", true);
            androidContext.startActivity(intent);
        } else {//使用扫码服务的资源，不用本地资源
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            String use = AppUtil.getProp("ro.scan.ifusespecialscan", null);
            if(use==null){
                use = AppUtil.getProp("persist.sys.usespecialscan", null);
            }
            //使用特殊处理
            if (use != null && use.equals("true")) {
                LogUtil.si(ScanBinder.class, "系统配置使用特殊扫码！");
                LogUtil.si(ScanBinder.class, "Special scan code for system configuration!");
                String type =  AppUtil.getProp("ro.scan.specialscantype", null);
                if(type==null){
                    type = AppUtil.getProp("persist.sys.specialscantype", "1");
                }
                LogUtil.si(ScanBinder.class, "扫码编码"+type);
                LogUtil.si(ScanBinder.class,"Sweep code coding "+type);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", type);
                // Target is forwarded unchanged; this class does not check its range.
                intent.putExtra("target",target);
                intent.putExtra("ifContinue", true);
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue", true);
                intent.putExtra("target",target);
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 特殊处理方式
     * @param target 扫描目标
     * @param timeout
     * @param barcodeCallBack
     * @throws Exception
     */
    @JavascriptInterface
    public void startTargetScan(int target, long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        // Single-scan counterpart of startTargetScanUninterrupt. It uses a two-argument receiver
        // and sends no ifContinue or continueTimeout. Target reaches only the service broadcasts.
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(ScanBinder.class,"receiver为空");
            LogUtil.si(ScanBinder.class,"receiver is empty");
        }
        if (androidContext==null){
            LogUtil.si(ScanBinder.class,"mContext为空");
            LogUtil.si(ScanBinder.class,"mContext is empty");
        }
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (s == null || !s.equals("true")) {
            DataVerify.getInstance().verifyScan();
            Intent intent = new Intent();
            //使用本地的资源，不用扫码服务的资源
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, MipcaActivityCapture.class);
            intent.putExtra("action", ScanBroadCast);
            androidContext.startActivity(intent);
        } else {//使用扫码服务的资源，不用本地资源
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            String use = AppUtil.getProp("ro.scan.ifusespecialscan", null);
            if(use==null){
                use = AppUtil.getProp("persist.sys.usespecialscan", null);
            }
            //使用特殊处理
            if (use != null && use.equals("true")) {
                LogUtil.si(ScanBinder.class, "系统配置使用特殊扫码！");
                LogUtil.si(ScanBinder.class, "Special scan code for system configuration!");
                String type =  AppUtil.getProp("ro.scan.specialscantype", null);
                if(type==null){
                    type = AppUtil.getProp("persist.sys.specialscantype", "1");
                }
                LogUtil.si(ScanBinder.class, "扫码编码"+type);
                LogUtil.si(ScanBinder.class,"Sweep code coding "+type);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", type);
                intent.putExtra("target",target);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("target",target);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                androidContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 使用Zbar进行扫码
     * @param timeout
     * @param barcodeCallBack
     * @throws Exception
     */
    @Deprecated
    @JavascriptInterface
    public void startScanZbar(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        // On the local path this starts ZbarScanActivity instead of MipcaActivityCapture and skips
        // verifyScan. On the service branch it always sends ZXING_SCAN and ignores the
        // special-scan properties.
        LogUtil.si(ScanBinder.class, "跳转到扫码界面");
        LogUtil.si(ScanBinder.class, "Jump to the scan interface");
        {
            // 扫码超时时间
            validateMinNumber(timeout, "timeout", 0);
            validateNull(barcodeCallBack, "barcodeCallBack");
        }
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback,androidContext);
        IntentFilter intentFilter = new IntentFilter(ScanBroadCast);
        // Registered before either launch, as in the other start methods.
        androidContext.registerReceiver(receiver, intentFilter);
        String s = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
        if (s == null || !s.equals("true")) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(androidContext, ZbarScanActivity.class);
            intent.putExtra("action", ScanBroadCast);
            androidContext.startActivity(intent);
        } else {
            LogUtil.si(ScanBinder.class, "存在扫码服务，不使用本地资源");
            LogUtil.si(ScanBinder.class, "There is a scan service，do not use local resources");
            Intent intent = new Intent("android.intent.action.ZXING_SCAN");
            // Only the timeout is sent, narrowed to int as in the other requests.
            intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
            androidContext.sendBroadcast(intent);
        }
    }

    /**
     * 设置扫码结果的广播action
     * @param  scanBroadCast action字符串
     */
    @JavascriptInterface
    public void setScanBroadCast(String scanBroadCast) {
        // Receivers registered earlier keep the action they were registered with. Only later start
        // calls use the new value for both the filter and the activity extra.
        ScanBroadCast = scanBroadCast;
    }

    /**
     * 设置连续扫码的超时时间
     * @param  time 单位：ms
     */
    @JavascriptInterface
    public void setContinueScanTimeout(int time) {
        // Read only by startScanUninterrupt and startTargetScanUninterrupt, and only when they
        // send a broadcast to the scan service.
        continueTimeout = time;
    }

    /**
     * 设置是否需要翻转图像
     * @param  ifNeedInvert 是否翻转
     */
    @JavascriptInterface
    public void setIfneedInvert(boolean ifNeedInvert) {
        // Writes the string "true" or "false" to the "ifneedinvert" property. This class never
        // reads that property back.
        if(ifNeedInvert){
            AppUtil.setProp("ifneedinvert", "true");
        } else {
            AppUtil.setProp("ifneedinvert", "false");
        }

    }

    /**
     * 使用扫码服务，需要调用该接口进行初始化
     */
    @JavascriptInterface
    public void initForScanService() {
        // Sets the three properties that the start methods read. If these writes take effect,
        // later start calls take the service branch, send SPECIAL_SCAN and use type "1", because
        // the ro. values are found first.
        AppUtil.setProp("ro.scan.ifscanservicesupport", "true");
        AppUtil.setProp("ro.scan.ifusespecialscan", "true");
        AppUtil.setProp("ro.scan.specialscantype", "1");
    }
}
