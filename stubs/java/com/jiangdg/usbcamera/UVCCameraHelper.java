// Stand-in for the UVC USB camera helper library (com.jiangdg.usbcamera.UVCCameraHelper). No USB camera
// exists here: a "device" is a FrameSource handed in with attachDevice (by a test or a host), which gives
// the preview sizes and the frames. The helper opens it once permission is asked, and while previewing a
// thread reads frames from it and hands each to the preview frame listener.
package com.jiangdg.usbcamera;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

public class UVCCameraHelper {

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] frame);
    }

    /**
     * The attached camera: its preview sizes and its frames. readFrame blocks until the next frame
     * (or returns null when there is none).
     */
    public interface FrameSource {
        List<Size> getSupportedSizes();

        byte[] readFrame(Size size, int frameFormat) throws InterruptedException;
    }

    private static UVCCameraHelper instance;

    private final USBMonitor usbMonitor = new USBMonitor();
    private OnMyDevConnectListener connectListener;
    private CameraViewInterface cameraView;
    private OnPreviewFrameListener frameListener;
    private int frameFormat;
    private FrameSource device;
    private boolean opened;
    private Thread previewThread;

    public static synchronized UVCCameraHelper getInstance() {
        if (instance == null) {
            instance = new UVCCameraHelper();
        }
        return instance;
    }

    /**
     * Registers the view the preview goes to and the listener told of device events.
     */
    public synchronized void initUSBMonitor(Context context, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        this.cameraView = cameraView;
        this.connectListener = listener;
        if (device != null && listener != null) {
            listener.onAttachDev(null);
        }
    }

    public void setDefaultFrameFormat(int format) {
        this.frameFormat = format;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * A camera is plugged in.
     */
    public void attachDevice(FrameSource source) {
        OnMyDevConnectListener listener;
        synchronized (this) {
            device = source;
            listener = connectListener;
        }
        if (listener != null) {
            listener.onAttachDev(null);
        }
    }

    /**
     * The camera is unplugged.
     */
    public void detachDevice() {
        OnMyDevConnectListener listener;
        synchronized (this) {
            listener = connectListener;
        }
        if (listener != null) {
            listener.onDettachDev(null);
        }
        closeCamera();
        synchronized (this) {
            device = null;
        }
    }

    /**
     * Permission for the device at index is granted at once: the camera opens and, when a view is
     * registered, its preview starts.
     */
    public void requestPermission(int index) {
        OnMyDevConnectListener listener;
        synchronized (this) {
            if (device == null || index != 0 || opened) {
                return;
            }
            opened = true;
            if (cameraView != null) {
                startPreview(cameraView);
            }
            listener = connectListener;
        }
        if (listener != null) {
            listener.onConnectDev(null, true);
        }
    }

    public void closeCamera() {
        OnMyDevConnectListener listener;
        synchronized (this) {
            if (!opened) {
                return;
            }
            opened = false;
            listener = connectListener;
        }
        stopPreview();
        if (listener != null) {
            listener.onDisConnectDev(null);
        }
    }

    public synchronized boolean isCameraOpened() {
        return opened;
    }

    public synchronized List<Size> getSupportedPreviewSizes() {
        return device == null ? new ArrayList<>() : device.getSupportedSizes();
    }

    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    /**
     * Frames are read at the camera's first preview size.
     */
    public synchronized void startPreview(CameraViewInterface view) {
        if (!opened || previewThread != null) {
            return;
        }
        final FrameSource source = device;
        final List<Size> sizes = source.getSupportedSizes();
        if (sizes.isEmpty()) {
            return;
        }
        final Size size = sizes.get(0);
        final int format = frameFormat;
        previewThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame = source.readFrame(size, format);
                    if (frame == null) {
                        break;
                    }
                    OnPreviewFrameListener listener = frameListener;
                    if (listener != null) {
                        listener.onPreviewResult(frame);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, "UVCPreview");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            if (thread != Thread.currentThread()) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
