/*
 * Keeps one holder per camera reported by the CameraManager and opens or closes all of them
 * together. Open callbacks run on a background handler thread, so startBackgroundThread should
 * come before reopenAll. Each holder's open waits up to five seconds for its callback before
 * returning. stopBackgroundThread joins that thread and resets the fields, so the thread can be
 * started again.
 */
package com.sdk.common.utils;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraHelper {

    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;
    private CameraManager cameraManager;
    private CameraHolder[] sessions = null;


    public CameraHelper(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        try {
            sessions = new CameraHolder[cameraManager.getCameraIdList().length];
            for (String cameraId : cameraManager.getCameraIdList()) {
                // Each id is parsed as an integer and used as the slot index, so ids must be
                // numeric and lie in 0 to count-1; otherwise parseInt or the array store throws.
                int id = Integer.parseInt(cameraId);
                sessions[id] = new CameraHolder(cameraManager, cameraId);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On an access failure the helper holds no cameras, so closeAll and reopenAll do
            // nothing.
            sessions = new CameraHolder[0];
        }
    }

    public void startBackgroundThread() {
        // This guard makes repeated calls start only one thread.
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            backgroundThread.quitSafely();
            try {
                // The references are cleared only when join completes; if the join is interrupted
                // they stay set, and a later start call does nothing.
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeAll() {
        for (CameraHolder session : sessions) {
            session.close();
        }
    }

    public boolean reopenAll(){
        // Closing first means every holder is opened fresh; ok turns false if any open fails, but
        // every holder is still tried.
        closeAll();
        boolean ok = true;
        for (CameraHolder session : sessions) {
            if(!session.open()){
                ok = false;
            }
        }
        return ok;
    }

    public class CameraHolder {

        private String cameraId;
        private CameraDevice device = null;

        /**
         * It counts down once per holder, so only the first open waits for a callback and later
         * awaits return at once.
         */
        private final CountDownLatch openLatch = new CountDownLatch(1);

        private CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // device is written on the background thread and read by isOpen and close on the
                // caller's thread.
                device = camera;
                openLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // A disconnect clears the device but does not count down, so an open that ends
                // this way waits out the full five seconds.
                camera.close();
                device = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                device = null;
                openLatch.countDown();
            }
        };

        public CameraHolder(CameraManager cameraManager, String cameraId) {
            // Assigns the outer helper's manager field, not a holder field; open reads that outer
            // field.
            CameraHelper.this.cameraManager = cameraManager;
            this.cameraId = cameraId;
        }

        @SuppressLint("MissingPermission")
        public boolean open() {

            try {
                // If the background thread was not started, the handler is null and the callbacks
                // go to the calling thread's looper.
                cameraManager.openCamera(cameraId, callback, backgroundHandler);
                // The await result is not checked. True means only that openCamera did not throw
                // and the wait was not interrupted; isOpen tells whether the device actually
                // opened.
                openLatch.await(5, TimeUnit.SECONDS);
                return true;

            } catch (CameraAccessException ignored) {

            } catch (InterruptedException ignored) {
            }

            return false;
        }

        public boolean isOpen() {
            return device != null;
        }

        public void close() {
            if (device != null) {
                device.close();
                device = null;
            }
        }
    }
}
