/*
 * Base for a device-specific terminal that hands out its hardware pieces (buzzer, LED, crypto
 * device, printer, card reader, serial port) plus model, serial number, clock setting and software
 * update. Each of these public calls passes through only while the protected initialized flag is
 * true, delegating to its matching abstract Internal hook, and otherwise throws
 * UnsupportedOperationException. Nothing here sets initialized or ourInstance, so a subclass must
 * do both before getInstance and the guarded calls work. The camera, install state and preferences
 * are held here directly and are not guarded.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.torrovik.cardterminal.hal.camera.BaseCamera;
import com.torrovik.cardterminal.hal.camera.Camera2;
import com.torrovik.cardterminal.hal.camera.CameraSettings;
import com.torrovik.cardterminal.hal.camera.UsbCamera;

import java.io.File;

public abstract class AbstractTerminal {

    private Preferences preferences;
    private BaseCamera camera;
    /**
     * Starts as INSTALL_NOT_STARTED; its getter and setter below read and write it without any
     * initialized check.
     */
    private InstallPackageState installState = InstallPackageState.INSTALL_NOT_STARTED;
    /**
     * Taken from the runtime class, so a subclass logs under its own name; getCanonicalName
     * returns null for anonymous or local classes.
     */
    protected final String TAG = getClass().getCanonicalName();

    /**
     * Package-private, so only code in this package can assign it; getInstance throws until it is
     * non-null.
     */
    static AbstractTerminal ourInstance;

    protected boolean initialized;

    public static AbstractTerminal getInstance() {
        if (ourInstance != null) {
            return ourInstance;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public abstract void init(Context context, Preferences preferences);

    /**
     * Replaces the current camera according to the settings' priority; a priority matching neither
     * case leaves the previous camera, or null if none was made. Unlike the hardware accessors, it
     * does not check initialized.
     */
    public void initCamera(Context context, CameraSettings cameraSettings) {
        switch (cameraSettings.getPriority()) {
            case USB:
                camera = new UsbCamera(context, cameraSettings);
                break;
            case CAMERA2:
                // The Camera2 path needs the system CameraManager, fetched from the given context,
                // while the USB path passes the context itself.
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                camera = new Camera2(cameraManager, cameraSettings);
                break;
        }
    }

    public BaseCamera getCamera() {
        return camera;
    }

    public BaseBuzzer getBuzzer() {
        if (initialized) {
            return getBuzzerInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public BaseLED getLED() {
        if (initialized) {
            return getLEDInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public BaseCryptoDevice getCryptoDevice() {
        if (initialized) {
            return getCryptoDeviceInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public BaseCheckPrinter getPrinter() {
        if (initialized) {
            return getPrinterInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public BaseCardReader getCardReader() {
        if (initialized) {
            return getCardReaderInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public BaseSerial getSerial() {
        if (initialized) {
            return getSerialInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public String getModel() {
        if (initialized) {
            return getModelInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public String getSN() {
        if (initialized) {
            return getSNInternal();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public abstract String getInfo();

    public void setDateTime(Context context, String date, String time) {
        if (initialized) {
            setDateTimeInternal(context, date, time);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void updateSoftware(Context context, File updateFile) {
        if (initialized) {
            updateSoftwareInternal(context, updateFile);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public InstallPackageState getInstallState() {
        return installState;
    }

    public void setInstallState(InstallPackageState installState) {
        this.installState = installState;
    }

    public final Preferences getPreferences() {
        return preferences;
    }

    /**
     * Protected and final: only subclasses can set the preferences, and they cannot override how
     * they are stored; getPreferences returns null until this is called.
     */
    protected final void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public abstract String[] getPermissions();

    protected abstract BaseBuzzer getBuzzerInternal();

    protected abstract BaseLED getLEDInternal();

    protected abstract BaseCryptoDevice getCryptoDeviceInternal();

    protected abstract BaseCheckPrinter getPrinterInternal();

    protected abstract BaseCardReader getCardReaderInternal();

    protected abstract BaseSerial getSerialInternal();

    protected abstract String getModelInternal();

    protected abstract String getSNInternal();

    protected abstract void setDateTimeInternal(Context context, String date, String time);

    protected abstract void updateSoftwareInternal(Context context, File updateFile);
}
