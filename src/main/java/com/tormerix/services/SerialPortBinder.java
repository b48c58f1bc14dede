/*
 * Exposes one serial tty device to JavaScript through @JavascriptInterface methods and keeps it in
 * the shared mTtyDevice field. Calls must come in order: open picks and opens the device by
 * Android SDK level, init sets line parameters or USB mode, readData and sendData move bytes, and
 * close releases it. Every failure is logged and thrown as an Exception instead of returned as
 * false, so callers only ever see true or an exception.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.cydaza.tty.TtyDevice;

/**
 * Inherits androidContext and the validateMinNumber and validateNull checks from BaseService.
 */
public class SerialPortBinder extends BaseService {

    /**
     * Size of the scratch buffer for one ttyRead, so one readData call returns at most 1024 bytes.
     */
    private static final int READ_BUF_LENGTH = 1024;

    /**
     * Serial port device USB
     */
    private static final String TTY_DEV = "/dev/ttyGS1";//USB转串口

    /**
     * Serial port device USB
     */
    private static final String TTY_DEV_P2000L = "/dev/ttyGS0";//P2000L的USB转串口


    /**
     * Set only by open; init, readData, sendData and close dereference it, so open must run before
     * any of them.
     */
    private TtyDevice mTtyDevice;


    public SerialPortBinder(@NonNull Context context) {
        super();
        // Stores the context in the field inherited from BaseService.
        this.androidContext = context;
        LogUtil.si(SerialPortBinder.class, "安卓sdk版本 " + Build.VERSION.SDK_INT);
        LogUtil.si(SerialPortBinder.class, "android sdk version " + Build.VERSION.SDK_INT);
    }

    /**
     * Returns true once more than timeout plus a 20 ms grace has passed since beginTime, so
     * timeout 500 fails only after 521 ms; a negative timeout never expires.
     */
    private boolean isTimeout(long beginTime, int timeout) {
        LogUtil.si(SerialPortBinder.class, "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
        if (timeout < 0) {
            return false;
        }
        long endTime = System.currentTimeMillis();
        if ((endTime - beginTime) > (timeout + 20)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Open the serial port
     */
    @JavascriptInterface
    public boolean open() throws Exception {
        // Closes a device still open from an earlier call so reopening does not leave the old
        // descriptor in use.
        if (mTtyDevice != null && mTtyDevice.isOpened()) {
            mTtyDevice.ttyClose();
        }
        // Below SDK 22 the ttyGS1 node is used, otherwise ttyGS0.
        if (android.os.Build.VERSION.SDK_INT < 22) {
            LogUtil.si(SerialPortBinder.class, "/dev/ttyGS1串口");
            LogUtil.si(SerialPortBinder.class, "/dev/ttyGS1 port");
            mTtyDevice = new TtyDevice(TTY_DEV);
        } else {
            //for p2000l
            LogUtil.si(SerialPortBinder.class, "/dev/ttyGS0串口");
            LogUtil.si(SerialPortBinder.class, "/dev/ttyGS0 port");
            mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        }
        // Opens read/write without making the tty the controlling terminal; any negative result is
        // thrown with its code.
        int err = mTtyDevice.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY);
        if (err >= 0) {
            return true;
        } else {
            LogUtil.si(SerialPortBinder.class, "open1 error: " + err);
            throw new Exception("ttyOpen failed " + err);
        }
    }

    /**
     * init serial port
     */
    @JavascriptInterface
    public boolean init(int baudrate, byte dataBits, byte stopBits, byte parity, boolean isUsb) throws Exception {
        LogUtil.si(SerialPortBinder.class, "init");
        // The device must already be open; the USB branch ignores baudrate, dataBits, stopBits and
        // parity entirely.
        if(mTtyDevice.isOpened()){
            int err;
            if(isUsb){
                err = mTtyDevice.ttyUsbInit(true);
                if (err != 0) {
                LogUtil.si(SerialPortBinder.class, "open2 error: " + err);
            throw new Exception("ttyUsbInit failed " + err);
            }
            } else {
                err = mTtyDevice.ttyInit(baudrate, dataBits, stopBits, parity);
                if (err != 0) {
                    LogUtil.si(SerialPortBinder.class, "init error: " + err);
                    throw new Exception("ttyInit failed " + err);
                }
            }
        } else {
            LogUtil.si(SerialPortBinder.class, "init error, not opened");
            throw new Exception("Init failed,Unopened serial port");

        }


        return true;
    }

    /**
     * Receive the data sent by the serial port
     */
    @JavascriptInterface
    public byte[] readData(int timeout) throws Exception {
        LogUtil.si(SerialPortBinder.class, "readData ");
        validateMinNumber(timeout, "timeout", 0);
        // Polls ttyRead until it returns data, returns -1, or the deadline in isTimeout passes; a
        // result of 0 or another negative value just loops again.
        if (mTtyDevice.isOpened()) {
            LogUtil.si(SerialPortBinder.class, "timeout:" + timeout);
            byte[] buffer = new byte[READ_BUF_LENGTH];
            int readRet;
            long beginTime = System.currentTimeMillis();
            while (true) {
                if (isTimeout(beginTime, timeout)) {
                    throw new Exception("A serial port timeout");
                } else {
                    // Example: with timeout 1000 and a device that keeps returning 0, the loop
                    // spins for about 1020 ms and then throws the timeout exception.
                    readRet = mTtyDevice.ttyRead(buffer);
                    LogUtil.si(SerialPortBinder.class, "readRet:" + readRet);
                    if (readRet > 0) {
                        LogUtil.si(SerialPortBinder.class, "read ok:" + readRet);
                        // Copies only the bytes actually read, so a 12-byte read yields a
                        // 12-element array rather than the 1024-byte buffer.
                        byte[] outBuf = new byte[readRet];
                        System.arraycopy(buffer, 0, outBuf, 0, readRet);
                        return outBuf;
                    } else if (readRet == -1) {
                        throw new Exception("ttyReadBlock error " + readRet);
                    }
                }
            }
        } else {
            LogUtil.si(SerialPortBinder.class, "readData error, not opened");
            throw new Exception("readData error,Unopened serial port");

        }
    }

    /**
     * The serial port sends data
     */
    @JavascriptInterface
    public boolean sendData(byte[] data) throws Exception {
        LogUtil.si(SerialPortBinder.class, "sendData");
        validateNull(data, "data");
        if (mTtyDevice.isOpened()) {
            if (mTtyDevice.isOpened() && data != null) {
                int ret = mTtyDevice.ttyWrite(data);
                // Success requires every byte written; a partial write such as 6 of 10 bytes is
                // thrown with the count 6.
                if (ret == data.length) {
                    LogUtil.si(SerialPortBinder.class, "sendData:" + BCDHelper.bcdToString(data, 0, data.length));
                    return true;
                } else {
                    LogUtil.si(SerialPortBinder.class, "sendData error:" + ret);
                    throw new Exception("The serial port sends the data exception " + ret);
                }
            } else {
                LogUtil.si(SerialPortBinder.class, "not opened or data null");
                throw new Exception("The serial port sends the data exception not opened or data null");
            }
        } else {
            LogUtil.si(SerialPortBinder.class, "readData error, not opened");
            throw new Exception("readData error,Unopened serial port");
        }
    }


    /**
     * close the serial port
     */
    @JavascriptInterface
    public boolean close() throws Exception {
        LogUtil.si(SerialPortBinder.class, "close");
        // Throws if the device is not open, so a second close in a row fails; a non-zero ttyClose
        // result also throws.
        if (mTtyDevice.isOpened()) {
            int err = mTtyDevice.ttyClose();
            if (err == 0) {
                return true;
            } else {
                LogUtil.si(SerialPortBinder.class, "init error: " + err);
                throw new Exception("Serial port closure failed");
            }
        } else {
            LogUtil.si(SerialPortBinder.class, "not opened");
            throw new Exception("Unopened serial port");
        }
    }

}
