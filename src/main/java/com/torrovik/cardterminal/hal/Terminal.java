/*
 * Provides the terminal singleton, which builds each hardware wrapper (buzzer, LED, card reader,
 * crypto device, printer, serial) from the platform ServiceManager and answers device queries.
 * init must run first: it stores the preferences, initialises ServiceManager and then creates the
 * wrappers, which the get...Internal methods simply return. Model, serial number and version text
 * come from the device-info service and the accessory manager, and failures there yield empty
 * strings. Clock changes and silent app installs are requested through a broadcast and a service
 * intent. Install results arrive through a receiver that is registered once and mapped to
 * InstallPackageState values.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.tormerix.services.DeviceInfoBinder;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Terminal extends AbstractTerminal implements TamperStatus {

    /**
     * Guards creation of the shared instance in getInstance.
     */
    private static final Object lock = new Object();

    private Buzzer buzzer;
    private LED led;
    private CardReader cardReader;
    private CryptoDevice cryptoDevice;
    private CheckPrinter printer;
    private Serial serial;

    /**
     * Created and registered on the first update request and reused afterwards, so later updates
     * add no second receiver.
     */
    private InstallAppHideReceiver installAppHideReceiver = null;
    /**
     * Translates installer result codes into install states; codes not listed leave the state
     * unchanged.
     */
    private final HashMap<Integer, InstallPackageState> mapSDKInstallState = new HashMap<Integer, InstallPackageState>() {
        {
            put(0, InstallPackageState.SUCCESS);
            put(-100, InstallPackageState.FAILED);
            put(-101, InstallPackageState.FAILED_INVALID_APK);
            put(-102, InstallPackageState.FAILED_PERMISSION_FAILED);
            put(-103, InstallPackageState.FAILED_NO_SPACE);
            put(-104, InstallPackageState.FAILED_SIGNATURE_FAILED);
            put(-107, InstallPackageState.FAILED_VERSION_DOWNGRADE);
        }
    };

    /**
     * Checks the shared instance once without the lock and again inside it, so concurrent first
     * calls create only one Terminal.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal abstractTerminal = ourInstance;
        if (abstractTerminal == null) {
            synchronized (lock) {
                abstractTerminal = ourInstance;
                if (abstractTerminal == null) {
                    abstractTerminal = new Terminal();
                    ourInstance = abstractTerminal;
                }
            }
        }

        return abstractTerminal;
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return serial;
    }

    /**
     * Spaces in the device type become underscores; any failure leaves the empty string.
     */
    @Override
    protected String getModelInternal() {
        String model = "";
        try {
            DeviceInfoBinder deviceInfoBinder = ServiceManager.getInstence().getDeviceinfo();
            model = deviceInfoBinder.getDeviceType().replace(' ', '_');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns the empty string when the device-info service call fails.
     */
    @Override
    protected String getSNInternal() {
        String sn = "";
        try {
            DeviceInfoBinder deviceInfoBinder = ServiceManager.getInstence().getDeviceinfo();
            sn = deviceInfoBinder.getSN();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sn;
    }

    /**
     * Builds a six-line report; if any single query throws, the whole report is replaced by an
     * empty string.
     */
    @Override
    public String getInfo() {
        String version = "";
        try {
            DeviceInfoBinder deviceInfoBinder = ServiceManager.getInstence().getDeviceinfo();
            version = "Kernel version  : " + PosAccessoryManager.getDefault().getVersion(9) + "\n" +
                    "Hardware version: " + PosAccessoryManager.getDefault().getVersion(4) + "\n" +
                    "Baseband version: " + PosAccessoryManager.getDefault().getVersion(2) + "\n" +
                    "Tamper status   : " + getTamperMessage() + "\n" +
                    "Software version: " + deviceInfoBinder.getSystemVersion() + "\n" +
                    "SDK version     : " + deviceInfoBinder.getSDKVersion();
        } catch (Exception e) {
            version = "";
        }
        return version;
    }

    /**
     * Runs only when date and time are both six characters long; together they form twelve digits
     * read as two-digit year, month, day, hour, minute and second, in that order.
     */
    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        if (date != null && time != null && date.length() == 6 && time.length() == 6) {
            int YY = 0, MM = 1, DD = 2, hh = 3, mm = 4, ss = 5;
            int[] dateTime = new int[6];

            String dateTimeString = date + time;
            for (int i = 0; i < dateTime.length; i++) {
                try {
                    // A pair that is not a number abandons the whole update, and nothing is
                    // broadcast.
                    dateTime[i] = Integer.parseInt(dateTimeString.substring(i * 2, (i + 1) * 2));
                } catch (Exception e) {
                    return;
                }
            }

            // The year pair is offset by 2000, and the month is reduced by one because Calendar
            // months start at zero; set leaves the millisecond field at its current value.
            Calendar calendar = Calendar.getInstance();
            calendar.set(dateTime[YY] + 2000,
                    dateTime[MM] - 1,
                    dateTime[DD],
                    dateTime[hh],
                    dateTime[mm],
                    dateTime[ss]
            );

            // The clock is not changed here: the epoch milliseconds are broadcast under the
            // system_time extra for a receiver of this action to apply.
            final String ACTION_SFE_SET_SYSTEM_TIME = "com.sfexpress.setSystemTime";
            Intent intent = new Intent(ACTION_SFE_SET_SYSTEM_TIME);
            intent.putExtra("system_time", calendar.getTimeInMillis());
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void updateSoftwareInternal(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (installAppHideReceiver == null) {
            // Each result code known to the map updates the install state and is logged; unknown
            // codes do neither.
            installAppHideReceiver = new InstallAppHideReceiver(context, resultState -> {
                if (mapSDKInstallState.containsKey(resultState)) {
                    setInstallState(mapSDKInstallState.get(resultState));
                }

                switch (resultState) {
                    case 0:
                        Log.d(TAG, "installing app success!");
                        break;
                    case -100:
                        Log.d(TAG, "install app falied:Default failed");
                        break;
                    case -101:
                        Log.d(TAG, "install app falied:Illegal APK type");
                        break;
                    case -102:
                        Log.d(TAG, "install app falied:Insufficient installation rights");
                        break;
                    case -103:
                        Log.d(TAG, "install app falied:Insufficient space");
                        break;
                    case -104:
                        Log.d(TAG, "install app falied:Signature faided");
                        break;
                    case -107:
                        Log.d(TAG, "install app falied:A higher version of the same name is already installed");
                        break;
                }
            });
            IntentFilter localFilter = new IntentFilter("android.intent.action.INSTALL_APP_HIDE");
            context.registerReceiver(installAppHideReceiver, localFilter);
        }

        try {
            String ACTION_INSTALL_APP_HIDE = "android.intent.action.VIEW.HIDE";
            Intent startInstall = new Intent(ACTION_INSTALL_APP_HIDE);

            // The installer is pointed at the copy, so the original path no longer holds the
            // package after this step.
            File newPathForUpdatePackageName = moveFile(file, Environment.getExternalStorageDirectory());
            file = newPathForUpdatePackageName;
            if (file != null && file.exists()) {

                Uri uri = Uri.fromFile(file);
                String displayWaitName = "TorroVik.POS"; // < UI 界面等待进度，显示的名称
                String ACTION_EXTRA_DISPLAY_WAIT_NAME = "displayWaitName";
                startInstall.putExtra(ACTION_EXTRA_DISPLAY_WAIT_NAME, displayWaitName); // < UI 界面等待进度，显示的
                // setFlags replaces any earlier flags, and addFlags then adds write permission
                // alongside read.
                startInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                // A service intent must name its component: address the installer that answers the action.
                ResolveInfo installer = context.getPackageManager().resolveService(startInstall, 0);
                if (installer != null) {
                    startInstall.setClassName(installer.serviceInfo.packageName, installer.serviceInfo.name);
                }
                // When no service answers the action, the intent is started without a component;
                // on Android versions that reject implicit service intents, the resulting
                // exception lands in the catch below.
                context.startService(startInstall);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the file's bytes through channels into a file of the same name under dstFilePath,
     * overwriting any existing one, then deletes the source. The delete happens before the
     * channels are closed, and the new file is returned.
     */
    private File moveFile(File srcFile, File dstFilePath) throws IOException {

        // 目标文件路径
        File dstFile = new File(dstFilePath, srcFile.getName());
        try (FileChannel outputChannel = new FileOutputStream(dstFile).getChannel();
             FileChannel inputChannel = new FileInputStream(srcFile).getChannel()) {
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            srcFile.delete();
        }
        return dstFile;
    }

    private boolean chmodePermission(String path) {
        boolean isOK = true;
        try {
            String command = "chmod 777 " + path;
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);
            int flag = proc.waitFor();
            if (flag != 0) {
                isOK = false;
            }

        } catch (IOException e) {
            Log.i(TAG, "chmod fail!!!!");
            e.printStackTrace();
            isOK = false;
        } catch (InterruptedException e) {
            Log.i(TAG, "chmod fail!!!!");
            e.printStackTrace();
            isOK = false;
        }
        return isOK;
    }

    /**
     * Needs the preferences set in init, so it must be called after setPreferences.
     */
    private CryptoDevice createCryptoDevice(Context context) throws Exception {
        return new CryptoDevice(ServiceManager.getInstence().getPinpad(), getPreferences(), context);
    }

    /**
     * Order matters: preferences are stored before the crypto device reads them, and
     * ServiceManager is initialised before any service is fetched. If one construction throws, the
     * wrappers after it stay unassigned, yet the terminal is still marked initialized.
     */
    @Override
    public void init(Context context, Preferences preferences) {
        setPreferences(preferences);

        ServiceManager.getInstence().init(context);
        try {
            buzzer = new Buzzer(ServiceManager.getInstence().getBeeper());
            led = new LED(ServiceManager.getInstence().getLed());
            cardReader = new CardReader();
            cryptoDevice = createCryptoDevice(context);
            printer = new CheckPrinter(ServiceManager.getInstence().getPrinter());
            serial = new Serial();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialized = true;
    }

    /**
     * Lists the Android and com.pos permissions, adding FOREGROUND_SERVICE only on Android P (API
     * 28) and later.
     */
    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION",
                "com.pos.permission.SECURITY",
                "com.pos.permission.ACCESSORY_DATETIME",
                "com.pos.permission.ACCESSORY_LED",
                "com.pos.permission.ACCESSORY_BEEP",
                "com.pos.permission.CARD_READER_ICC",
                "com.pos.permission.CARD_READER_PICC",
                "com.pos.permission.CARD_READER_MAG",
                "com.pos.permission.COMMUNICATION",
                "com.pos.permission.PRINTER",
                "com.pos.permission.ACCESSORY_RFREGISTER",
                "com.pos.permission.ACCESSORY_SCANNER_LED",
                "com.pos.permission.EMVCORE"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add("android.permission.FOREGROUND_SERVICE");
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Returns the accessory manager's text for this query unchanged; getInfo embeds it in its
     * report.
     */
    @Override
    public String getTamperMessage() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }
}
