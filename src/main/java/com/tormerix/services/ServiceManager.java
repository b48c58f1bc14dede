/*
 * Acts as one process-wide entry point to the point-of-sale device controllers. getInstence hands
 * out a single shared ServiceManager, and init or initForNoSP must run first: they record the
 * Context, fill GlobalTransData with version and package details, and build the binder objects.
 * Each getter then passes two gates, the ifVersionPerfect check and the bInitDevice flag, and
 * throws AidlServiceException if either fails; a binder still null at that point is built on
 * demand with the stored Context. The binders live in instance fields shared by init, the getters,
 * releasePrinter and forceinit, so replacing one anywhere changes what later callers receive.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.battery.BatteryBind;
import com.tormerix.define.Property;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.LoadParam;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * androidContext, used throughout, is not declared in this class, so it comes from BaseService;
 * every binder built below receives that inherited field.
 */
public class ServiceManager extends BaseService {
    private static final String TAG = ServiceManager.class.getSimpleName();
    /**
     * Starts empty and is overwritten by either init method with the accessory manager's version 5
     * query, which the logs label SDK. If an earlier query in the same try block throws, this
     * field keeps its previous value.
     */
    public String SDK_VERSION="";
    /**
     * Binder fields start null. init fills most of them, the getters fill any that are still null,
     * and forceinit replaces them. battery is prebuilt only by init on P8000 models, or later by
     * getBattery.
     */
    private BeeperBinder beep = null;
    private DeviceInfoBinder deviceinfo = null;
    private LEDBinder led = null;
    private PBOCBinder pboc = null;
    private PinpadBinder pinpad = null;
    private PrinterBinder printer = null;
    private ScanBinder scan = null;
    private GPSBinder gps = null;
    private SerialPortBinder serialPort = null;
    private BatteryBind battery = null;

    /**
     * The single shared instance: getInstence creates it lazily, and every later getInstence call
     * reuses it.
     */
    private static ServiceManager instence = null;
    /**
     * Gate read by every getter and by releasePrinter. Only init, initForNoSP (and forceinit
     * through init) set it, near their end. So if a non-GPS binder constructor throws during init,
     * the flag stays false and the getters keep refusing.
     */
    private boolean bInitDevice = false;

    /**
     * Private, so instances come only from getInstence.
     */
    private ServiceManager() {
    }

    @JavascriptInterface
    public static ServiceManager getInstence() {
        // The first call creates the instance; every later call returns that same object with its
        // binders and flags.
        if (null == instence)
            instence = new ServiceManager();
        return instence;
    }

    /**
     * Returns true without any check, so each getter's version-error branch is not taken and only
     * the bInitDevice test decides the outcome.
     */
    private boolean ifVersionPerfect() throws Exception {
        return true;
    }

    /**
     * 从String格式的版本号中取各个数字存储到byte数组中
     * 失败直接抛出异常
     * 返回byte数组最多只有3个数字
     */
    private byte[] getVersionCodes(@NonNull String version) throws Exception {
        // The result always has three slots; each is filled from a dotted part, or the method
        // throws.
        byte[] abReturn = new byte[3];

        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:" + version);
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:version.split().length" + version.split("\\.").length);

        String[] versionArrayStrings = version.split("\\.");
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:versionArrayStrings.length" + versionArrayStrings.length);

        // Fewer than three parts, such as "1.10" or an empty string (which splits into one empty
        // part), fall through to the AidlServiceException branch.
        if (versionArrayStrings.length >= 3) {
            for (int i = 0, len = versionArrayStrings.length; i < len; i++) {
                LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取版本号字符串数组" + i + ": " + versionArrayStrings[i]);
                LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Gets an array of version number strings" + i + ": " + versionArrayStrings[i]);

            }
            // Byte.parseByte accepts only -128 to 127. A part like "200" or "3a" therefore throws
            // NumberFormatException rather than AidlServiceException.
            abReturn[0] = Byte.parseByte(versionArrayStrings[0]);
            abReturn[1] = Byte.parseByte(versionArrayStrings[1]);
            abReturn[2] = Byte.parseByte(versionArrayStrings[2]);
        }else {
            throw new AidlServiceException("Version number is abnormal");
        }
        for (int i = 0, len = abReturn.length; i < len; i++) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取版本号byte数组" + i + ": " + abReturn[i]);
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Gets the version number byte array" + i + ": " + abReturn[i]);

        }


        return abReturn;
    }

    //同步sp时间和系统时间，如果不一致同步sp时间
    private void synchSpTime() throws Exception {

        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取SP时间");
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Acquisition of SP time");
        // deviceinfo must already have been built by init; before that, this call throws
        // NullPointerException. The returned array needs at least five bytes for the compare and
        // copy below.
        byte[] SpTime = deviceinfo.getSpTime();
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取SP时间:" + BCDHelper.hex2DebugHexString(SpTime, SpTime.length));
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Acquisition of SP time:" + BCDHelper.hex2DebugHexString(SpTime, SpTime.length));
        // The fourteen-digit pattern is formatted in the device's default time zone. It is then
        // converted to BCD, so the byte comparison works on packed digits.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String sysTime = df.format(new Date());
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取系统时间:" + sysTime);
        LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Acquisition system time:" + sysTime);
        // With two digits packed per BCD byte, the fourteen digits become seven bytes in this
        // order: century, year, month, day, hour, minute, second.
        byte[] SysTime = BCDHelper.stringToBcd(sysTime, sysTime.length());
        boolean bModifyTime = false;
        // Compares SP bytes 0 to 4 with system bytes 1 to 5. In that layout the century and
        // seconds are skipped, so a difference in seconds alone does not cause a rewrite. A false
        // result from memcmp marks a mismatch.
        if (!BCDHelper.memcmp(SpTime, 0, SysTime, 1, 5)) {
            bModifyTime = true;
        }
        if (bModifyTime) {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "sp时间与系统时间不匹配，同步！");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Sp time does not match system time，synchronizing！");
            // Overwrites the first five SP bytes in place with system bytes 1 to 5, leaves any
            // later SP bytes as read, and writes the array back to the device.
            System.arraycopy(SysTime, 1, SpTime, 0, 5);
            deviceinfo.setSpTime(SpTime);
        }
    }


    /**
     * 初始化SDK服务
     *
     * @param androidContext
     */
    @JavascriptInterface
    public void init(@NonNull Context androidContext) {
        // The Context is stored first because every binder built below, and every binder the
        // getters build lazily, takes this field.
        this.androidContext = androidContext;

        LanguageUtils.getInstanse().init(androidContext);
        // Logging is opened for the whole run with openAllLog and closed as the last step of init.
        LogUtil.openAllLog();
        try {

            // Each getVersion call is made twice, once for the Chinese log line and once for the
            // English one. If any of these calls throws, the rest of the block is skipped,
            // including SDK_VERSION and apVersion, but init carries on.
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
            SDK_VERSION=PosAccessoryManager.getDefault().getVersion(5);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本："+SDK_VERSION );
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version："+SDK_VERSION );
            // apVersion is the plain concatenation of the version 3 and version 5 query results
            // (logged as AP and SDK), with no separator between them.
            GlobalTransData.getInstance().apVersion=PosAccessoryManager.getDefault().getVersion(3)+PosAccessoryManager.getDefault().getVersion(5);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.37.20200619");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.37.20200619");
        } catch (Exception e) {
            // version queries are optional; failures are ignored
        }

        // Set outside the try block, so sdkVersion is filled even when the accessory queries fail.
        GlobalTransData.getInstance().sdkVersion = "2.0.37.20200619";

        try {
            // Looks up this app's own package. A NameNotFoundException is only printed, which
            // leaves appVersion, appName and appPackageName as they were.
            PackageInfo info = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            GlobalTransData.getInstance().appVersion = info.versionName;
            GlobalTransData.getInstance().appName = info.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
            GlobalTransData.getInstance().appPackageName = info.packageName;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本："+GlobalTransData.getInstance().appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version："+GlobalTransData.getInstance().appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称："+GlobalTransData.getInstance().appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name："+GlobalTransData.getInstance().appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名："+GlobalTransData.getInstance().appPackageName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name："+GlobalTransData.getInstance().appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Property is initialised here, before the binders; its nopci flag is what getPboc and
        // getPinpad check later.
        Property.getInstance().init(androidContext);

        // DataVerify, DataCollecter and GlobalTransData are set up in this order before any binder
        // is constructed.
        DataVerify.getInstance().init();
        DataCollecter.init();

        GlobalTransData.getInstance().init(androidContext);

        // Each binder is built only while its field is still null, so calling init again keeps the
        // existing objects; forceinit is the path that replaces them.
        if (null == beep) {
            beep = new BeeperBinder(androidContext);
        }
        if (null == deviceinfo) {
            deviceinfo = new DeviceInfoBinder(androidContext);
        }
        if (null == led) {
            led = new LEDBinder(androidContext);
        }
        if (null == pinpad) {
            pinpad = new PinpadBinder(androidContext);
        }
        if (null == printer) {
            printer = new PrinterBinder(androidContext);
        }
        if (null == pboc) {
            pboc = new PBOCBinder(androidContext);
        }
        if (null == scan) {
            scan = new ScanBinder(androidContext);
        }
        // GPS is the only binder whose construction failure is caught here. gps stays null, init
        // still completes, and getGPS tries the constructor again on first use, where a failure
        // reaches the caller.
        if (null == gps) {
            try {
                gps = new GPSBinder(androidContext);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,e.getMessage());
            }
        }
        if (null == serialPort) {
            serialPort = new SerialPortBinder(androidContext);
        }
        LogUtil.si(ServiceManager.class,  "Build.MODEL:" + Build.MODEL);
        // The battery binder is prebuilt only when Build.MODEL contains P8000; on other models it
        // stays null until getBattery builds one.
        if (Build.MODEL.contains("P8000")&&null == battery) {
            battery = new BatteryBind(androidContext);
        }
        // The flag is set once every binder above exists. It is already true before MoveParaFile
        // runs, so a failure in that step or in closeLog does not undo it.
        bInitDevice = true;
        LoadParam.MoveParaFile();
        LogUtil.closeLog();
    }

    /**
     * Repeats init's steps with four differences: logging opens with openLog instead of
     * openAllLog, Property.getInstance().init is not called, and neither parameter files are moved
     * nor the pinpad, printer, PBOC or battery binders built. Those four stay null until their
     * getter builds them on first call, which the flag set below allows.
     */
    @JavascriptInterface
    public void initForNoSP(@NonNull Context androidContext){
        this.androidContext = androidContext;

        LanguageUtils.getInstanse().init(androidContext);
        LogUtil.openLog();
        try {

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));

            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));
            SDK_VERSION=PosAccessoryManager.getDefault().getVersion(5);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本："+SDK_VERSION );
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version："+SDK_VERSION );
            GlobalTransData.getInstance().apVersion=PosAccessoryManager.getDefault().getVersion(3)+PosAccessoryManager.getDefault().getVersion(5);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.37.20200619");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.37.20200619");
        } catch (Exception e) {
            // version queries are optional; failures are ignored
        }

        GlobalTransData.getInstance().sdkVersion = "2.0.37.20200619";

        try {
            PackageInfo info = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            GlobalTransData.getInstance().appVersion = info.versionName;
            GlobalTransData.getInstance().appName = info.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
            GlobalTransData.getInstance().appPackageName = info.packageName;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本："+GlobalTransData.getInstance().appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version："+GlobalTransData.getInstance().appVersion);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称："+GlobalTransData.getInstance().appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name："+GlobalTransData.getInstance().appName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名："+GlobalTransData.getInstance().appPackageName);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name："+GlobalTransData.getInstance().appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DataVerify.getInstance().init();
        DataCollecter.init();

        GlobalTransData.getInstance().init(androidContext);

        // Only the beeper, device info, LED, scan, GPS and serial port binders are prebuilt on
        // this path, each again only when still null.
        if (null == beep) {
            beep = new BeeperBinder(androidContext);
        }
        if (null == deviceinfo) {
            deviceinfo = new DeviceInfoBinder(androidContext);
        }
        if (null == led) {
            led = new LEDBinder(androidContext);
        }
        if (null == scan) {
            scan = new ScanBinder(androidContext);
        }
        if (null == gps) {
            try {
                gps = new GPSBinder(androidContext);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,e.getMessage());
            }
        }
        if (null == serialPort) {
            serialPort = new SerialPortBinder(androidContext);
        }
        // Set true even though several binder fields are still null; the lazy branch in each
        // getter covers them.
        bInitDevice = true;
        LogUtil.closeLog();
    }

    /**
     * 获取蜂鸣器控制器
     */
    @JavascriptInterface
    public BeeperBinder getBeeper() throws Exception {
        // Pattern shared by every getter below: version check, then the initialised flag, then
        // either the cached binder or a new one built with androidContext and stored, so later
        // calls share it.
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                if (null != beep)
                    return beep;
                beep = new BeeperBinder(androidContext);
                return beep;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                // Callers that have run neither init nor initForNoSP get this exception from every
                // getter, on every call.
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"getBeeper 版本异常");
            LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"getBeeper version is abnormal");
            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
    }

    /**
     * 获取设备信息控制器
     */
    @JavascriptInterface
    public DeviceInfoBinder getDeviceinfo() throws Exception {
        // This is the same DeviceInfoBinder instance that synchSpTime reads and writes SP time
        // through.
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                if (null != deviceinfo)
                    return deviceinfo;
                deviceinfo = new DeviceInfoBinder(androidContext);
                return deviceinfo;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getDeviceinfo 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getDeviceinfo version is abnormal");

            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
    }

    /**
     * 获取led灯控制器
     */
    @JavascriptInterface
    public LEDBinder getLed() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                if (null != led)
                    return led;
                led = new LEDBinder(androidContext);
                return led;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getLed 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getLed version is abnormal");

            throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
        }
    }


    @JavascriptInterface
    public PBOCBinder getPboc() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                // The nopci check comes before the cache lookup. So even a PBOC binder already
                // built by init is withheld while Property reports nopci.
                if(Property.getInstance().nopci){
                    throw new AidlServiceException("this is no pci device,can not use this function!");
                }
                if (null != pboc)
                    return pboc;
                pboc = new PBOCBinder(androidContext);
                return pboc;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPboc 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPboc version is abnormal");

            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }

    /**
     * 获取密码键盘控制器
     */
    @JavascriptInterface
    public PinpadBinder getPinpad() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                // As in getPboc, nopci blocks the pinpad even when init has already built one.
                if(Property.getInstance().nopci){
                    throw new AidlServiceException("this is no pci device,can not use this function!");
                }
                if (null != pinpad)
                    return pinpad;
                pinpad = new PinpadBinder(androidContext);
                return pinpad;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPinpad 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPinpad version is abnormal");

            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }


    @JavascriptInterface
    public PrinterBinder getPrinter() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                // After releasePrinter has cleared the field, this branch builds a new
                // PrinterBinder.
                if (null != printer)
                    return printer;
                printer = new PrinterBinder(androidContext);
                return printer;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter version is abnormal");

            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }

    public void releasePrinter() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                if (null != printer)
                    printer.release();
                printer = null;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getPrinter version is abnormal");

            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }

    @JavascriptInterface
    public ScanBinder getScan() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {

                if (null != scan)
                    return scan;
                scan = new ScanBinder(androidContext);
                return scan;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getScan 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getScan version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }

    @JavascriptInterface
    public GPSBinder getGPS() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                // If GPS construction failed during init, initForNoSP or forceinit, this retries
                // it. A second failure is thrown to the caller and leaves gps null.
                if (null != gps)
                    return gps;
                gps = new GPSBinder(androidContext);
                return gps;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getGPS 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getGPS version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }


    /**
     * Once initialised, this builds a BatteryBind on any model, whereas init prebuilds one only
     * for P8000 models. It logs each call before the checks.
     */
    public BatteryBind getBattery() throws Exception{
        LogUtil.si(ServiceManager.class,"getBattery");
        if (ifVersionPerfect()){
            if (bInitDevice){
                if (null != battery){
                    return battery;
                }
                battery = new BatteryBind(androidContext);
                return battery;
            }else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        }else{
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getBattery 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getBattery version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }

    }



    @JavascriptInterface
    public SerialPortBinder getSerialPort() throws Exception {
        if (ifVersionPerfect()) {
            if (bInitDevice) {
                // initForNoSP, init and forceinit all build the serial port binder, so after any
                // of them this normally returns the cached one.
                if (null != serialPort)
                    return serialPort;
                serialPort = new SerialPortBinder(androidContext);
                return serialPort;
            } else {
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager未初始化!");
                LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT,"ServiceManager is not initialized!");
                throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
            }
        } else {
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getSerialPort 版本异常");
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,"getSerialPort version is abnormal");
            throw new AidlServiceException("service version is abnormal，please confirm the system version!");
        }
    }

    /**
     * Runs init first when the flag is false. It then rebuilds and replaces the beeper, device
     * info, LED, pinpad, printer, PBOC, scan, GPS and serial port binders whatever their current
     * state. battery is left untouched, and listener must be non-null.
     */
    @JavascriptInterface
    public void forceinit(@NonNull Context context, @NonNull OnInitListener listener) {
        // When bInitDevice is still false, init runs first with the given context, so
        // androidContext and bInitDevice are set before the binders are rebuilt.
        if (!bInitDevice) {
            init(context);
        }
        // When init ran earlier, these binders take the androidContext stored by that earlier
        // call, not the context passed to forceinit.
        beep = new BeeperBinder(androidContext);
        deviceinfo = new DeviceInfoBinder(androidContext);
        led = new LEDBinder(androidContext);

        pinpad = new PinpadBinder(androidContext);
        printer = new PrinterBinder(androidContext);
        pboc = new PBOCBinder(androidContext);
        scan = new ScanBinder(androidContext);
        try {
            // GPS alone is built with the passed context. If it throws, the assignment never
            // happens, so gps keeps its previous object or null.
            gps = new GPSBinder(context);
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT,e.getMessage());
        }
        serialPort = new SerialPortBinder(androidContext);
        // onSucc runs even when GPS construction failed; an exception from any other constructor
        // skips it and reaches the caller.
        listener.onSucc();
    }
    /**
     * Holds 0 or 1 only, starting at 0; setVerifyFlag is the only writer.
     */
    private int VerifyFlag=0;

    public int getVerifyFlag() {
        return VerifyFlag;
    }

    public void setVerifyFlag(int verifyFlag) {
        // Other values are ignored without error. For example, setVerifyFlag(2) after
        // setVerifyFlag(1) leaves the flag at 1.
        if (verifyFlag==0||verifyFlag==1){
            VerifyFlag=verifyFlag;
        }

    }

    public void verifyData(String apVersion){
    }
    public  void verifyPrint(String apVersion){
    }
    public void verifySelf(String reservedField){
    }


}
