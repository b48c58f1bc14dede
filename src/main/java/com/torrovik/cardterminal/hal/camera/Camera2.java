/*
 * Drives a camera2 device chosen by the front/back setting, opening it on a dedicated handler
 * thread and sizing a preview view for a frame processor. The constructor resolves the matching
 * camera ID into a CameraService. open() starts the background thread before the service opens the
 * device, because the inner service hands the outer backgroundHandler to CameraManager and then
 * blocks on a latch until onOpened fires. startCapture() opens the camera, reports a fixed 640x480
 * capture size to the processor, and waits for one layout pass before asking it to set the preview
 * size, so the view and processor must be set first.
 */
package com.torrovik.cardterminal.hal.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torrovik.cardterminal.hal.exception.camera.CameraNotFoundException;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Camera2 extends BaseCamera {
    /**
     * Camera IDs as strings, matched against CameraManager's ID list; the matched one is also
     * parsed into the integer cameraId.
     */
    public static final String CAMERA_FRONT = "1";
    public static final String CAMERA_BACK = "0";
    private CameraManager cameraManager;
    private CameraService cameraService;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;
    private CameraSettings cameraSettings;
    private View cameraView;
    private BaseFrameProcessor frameProcessor;
    /**
     * Stays -1 when the constructor matches no ID.
     */
    private int cameraId = -1;

    public Camera2(CameraManager cameraManager, CameraSettings cameraSettings) {
        this.cameraManager = cameraManager;
        this.cameraSettings = cameraSettings;

        // Only the ID equal to the constant for the configured type is kept. Any type other than
        // BACK or FRONT throws on the first ID, and that exception is caught below. Both that case
        // and an empty ID list leave cameraService null, and open() then reports the camera as not
        // found.
        try {
            for (String cameraID : cameraManager.getCameraIdList()) {
                switch (this.cameraSettings.getType()) {
                    case BACK:
                        if (cameraID.equals(CAMERA_BACK)) {
                            cameraId = Integer.parseInt(cameraID);
                            cameraService = new CameraService(cameraManager, cameraID);
                        }
                        break;
                    case FRONT:
                        if (cameraID.equals(CAMERA_FRONT)) {
                            cameraId = Integer.parseInt(cameraID);
                            cameraService = new CameraService(cameraManager, cameraID);
                        }
                        break;
                    default:
                        throw new CameraNotFoundException("Camera not found");
                }
            }
        } catch (CameraAccessException | CameraNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void configureCamera() {
        try {
            // Any RuntimeException is only printed, including one from a processor that was never
            // set.
            frameProcessor.onConfigureCamera(640, 480);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void startBackgroundThread() {
        // Both fields must be null, so repeated open() calls reuse the one running thread.
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            // quitSafely lets already queued messages run before join waits for the thread to end.
            // The fields are cleared only after join returns, and startBackgroundThread creates a
            // new thread only when both are null.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setCameraView(View cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor) {
        this.frameProcessor = baseFrameProcessor;
    }

    @Override
    public void open() throws OpenCameraFailException {
        if (cameraService == null) {
            throw new OpenCameraFailException("Camera not found");
        }
        if (!cameraService.isOpen()) {
            // The thread must exist first because openCamera passes backgroundHandler to
            // CameraManager, which delivers the state callbacks on it.
            startBackgroundThread();
            if (!cameraService.openCamera())
                throw new OpenCameraFailException("Couldn't open the camera");
        }
    }

    @Override
    public void close() {
        stopBackgroundThread();
        if (cameraService != null) {
            cameraService.closeCamera();
        }
    }

    public void startCapture() throws OpenCameraFailException {
        open();
        configureCamera();
        // The listener removes itself on its first call, so onSetPreviewSize runs once, after a
        // layout pass has measured the view.
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameProcessor.onSetPreviewSize();
            }
        });
    }

    /**
     * Sizes the view to the capture aspect ratio so that it covers the measured view from the
     * top-left. The capture dimensions are swapped for a portrait view. setRectToRect with START
     * scales view onto source by the smaller axis ratio, and the inverse then scales source up by
     * the larger one. Example: a 1280x720 view with a 640x480 capture gives ratios 0.5 and 0.667,
     * so s=0.5 and source maps to 1280x960. A portrait 720x1280 view gives 960x1280.
     */
    public void setPreviewSize(float captureWidth, float captureHeight) {
        int width = cameraView.getMeasuredWidth();
        int height = cameraView.getMeasuredHeight();
        boolean isLandscape = width > height;
        RectF view = new RectF();
        RectF source = new RectF();
        view.set(0, 0, width, height);
        if (isLandscape)
            source.set(0f, 0f, captureWidth, captureHeight);
        else
            source.set(0f, 0f, captureHeight, captureWidth);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(view, source, Matrix.ScaleToFit.START);
        matrix.invert(matrix);
        matrix.mapRect(source);
        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
        // Params are reassigned only when the truncated size differs, so repeating a call with the
        // same result requests no new layout.
        if (layoutParams.width != (int) source.right || layoutParams.height != (int) source.bottom) {
            layoutParams.height = (int) source.bottom;
            layoutParams.width = (int) source.right;
            cameraView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Wraps one camera device; the latch turns the asynchronous open callback into a blocking
     * openCamera.
     */
    public class CameraService {
        private CameraDevice cameraDevice = null;
        private CameraManager cameraManager;
        private String cameraID;
        /**
         * Replaced at each openCamera call, so a countdown from an earlier open cannot release a
         * later await.
         */
        private CountDownLatch cameraLatch = new CountDownLatch(1);
        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // The device is stored before the countdown, so the waiting thread sees it as soon
                // as await returns.
                cameraDevice = camera;
                cameraLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // Clearing the field makes isOpen() false, so the next open() opens the device
                // again.
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        };

        public CameraService(CameraManager cameraManager, String cameraID) {
            this.cameraManager = cameraManager;
            this.cameraID = cameraID;
        }

        @SuppressLint("MissingPermission")
        public boolean openCamera() {
            try {
                cameraLatch = new CountDownLatch(1);
                // The caller blocks for up to five seconds. The method returns false on timeout,
                // when a disconnect has cleared the device, or when an access or interrupt
                // exception is swallowed below.
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                // A true return means onOpened arrived within the timeout.
                return cameraLatch.await(5, TimeUnit.SECONDS) && cameraDevice != null;
            } catch (CameraAccessException | InterruptedException e) {
            }
            return false;
        }

        public boolean isOpen() {
            return cameraDevice != null;
        }

        public void closeCamera() {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
    }
}
