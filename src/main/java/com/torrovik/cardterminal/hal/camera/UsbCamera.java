/*
 * Runs a USB video camera through the UVCCameraHelper singleton, feeding every preview frame to a
 * frame processor and sizing a texture view for it. setCameraView registers the view callbacks and
 * starts the USB monitor with the device listener. Attaching a device or calling open() requests
 * permission once, guarded by isRequest, and the surface callbacks start or stop the preview while
 * the camera is open. The first preview frame triggers configuration with the best supported size
 * up to 640x480, then a one-shot layout wait before the processor sets its preview size. Frames
 * reach frameProcessor without a null check, so it must be set before preview starts.
 */
package com.torrovik.cardterminal.hal.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.ArrayList;
import java.util.List;

public class UsbCamera extends BaseCamera implements CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    private UVCCameraTextureView cameraView;
    private CameraViewInterface mUVCCameraView;
    private UVCCameraHelper cameraHelper;
    private CameraSettings cameraSettings;
    private BaseFrameProcessor frameProcessor;
    private boolean cameraSizeWasInit = false;
    private Context context;
    public UsbCamera(Context context, CameraSettings cameraSettings) {
        this.context = context;
        this.cameraSettings = cameraSettings;
        cameraHelper = UVCCameraHelper.getInstance();
        cameraHelper.setDefaultFrameFormat(1);
        // Runs for every preview frame. The first frame triggers startCapture, so configuration
        // waits until frames are actually flowing. The flag is never reset, so configuration
        // happens once per instance.
        cameraHelper.setOnPreviewFrameListener(data -> {
            if(!cameraSizeWasInit) {
                startCapture();
                cameraSizeWasInit = true;
            }
            frameProcessor.onProgressFrame(data);
        });
    }

    /**
     * Upper bounds for the size chosen by getBestPreviewSize.
     */
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    @Override
    public void setCameraView(View view) {
        // The view must be a UVCCameraTextureView; any other View fails this cast.
        cameraView = (UVCCameraTextureView) view;
        // On each layout change the width is rescaled so that the view keeps its measured aspect
        // ratio at full screen height, with wrap-content height and centered. Example: a screen
        // height of 1920 and a measured 640x480 give ratioWidth (1920/480)*640 = 2560.
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                //get the height of the screen in pixels
                final int height = (int) context.getResources().getDisplayMetrics().heightPixels;
                //get the width of the view
                final int measuredWidth = v.getMeasuredWidth();
                //get the height of the view
                final int measuredHeight = v.getMeasuredHeight();
                //apply a ratio to width based on the ratio of the screen height and height of the view
                final int ratioWidth = (int) (((float) height / measuredHeight) * measuredWidth);
                //set params
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ratioWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                //center it in parent
                params.gravity = Gravity.CENTER;
                cameraView.setLayoutParams(params);
            }
        });
        mUVCCameraView = cameraView;
        mUVCCameraView.setCallback(this);
        // listener is a field initializer, so it is already set by the time this runs after
        // construction.
        cameraHelper.initUSBMonitor(context, mUVCCameraView, listener);
    }

    private void startCapture() {
        configureCamera();
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first means onSetPreviewSize is called once, after the next
                // layout pass.
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameProcessor.onSetPreviewSize();
            }
        });
    }

    /**
     * Shares isRequest with open() and close(), so permission for device index 0 is requested once
     * until a detach or close clears the flag.
     */
    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
        @Override
        public void onAttachDev(UsbDevice device) {
            if (!isRequest) {
                isRequest = true;
                if (cameraHelper != null) {
                    cameraHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            // The camera is closed only while a request is outstanding, and clearing the flag lets
            // the next attach request permission again.
            if (isRequest) {
                isRequest = false;
                cameraHelper.closeCamera();
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            // Records the connection state as preview state, which the surface callbacks check
            // before starting or stopping the preview.
            isPreview = isConnected;
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
        }
    };

    private void configureCamera() {
        try {
            Size previewSize = getBestPreviewSize();
            frameProcessor.onConfigureCamera(previewSize.width, previewSize.height);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only sizes within 640x480 in both dimensions, in the helper's order.
     */
    private Size getBestPreviewSize() {
        List<Size> cameraSizes =  cameraHelper.getSupportedPreviewSizes();

        List<Size> _cameraSizes = new ArrayList<>();

        for (Size size : cameraSizes) {
            if (size.width <= PREVIEW_WIDTH && size.height <= PREVIEW_HEIGHT) {
                _cameraSizes.add(size);
            }
        }

        //take a size only if it is not smaller in either dimension
        Size size = _cameraSizes.get(0);
        // A candidate replaces the current size only when neither dimension is smaller. Example:
        // 320x240, 640x360, 640x480, 176x144 yields 640x480. The result depends on order: 640x360
        // followed by 480x480 keeps 640x360. If no size fits, get(0) throws
        // IndexOutOfBoundsException, which configureCamera catches and prints.
        for(int i=1; i<_cameraSizes.size(); i++){
            Size newSize = _cameraSizes.get(i);
            if (newSize.width >= size.width && newSize.height >= size.height) {
                size = newSize;
            }
        }

        return size;
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor) {
        this.frameProcessor = baseFrameProcessor;
    }

    private boolean isRequest;
    private boolean isPreview;

    @Override
    public void open() {
        // Uses the same guard as onAttachDev, so opening after an attach sends no second request.
        if (!isRequest) {
            isRequest = true;
            if (cameraHelper != null) {
                cameraHelper.requestPermission(0);
            }
        }
    }

    @Override
    public void close() {
        // Clearing the flag lets the next open or attach request permission again; cameraHelper is
        // always set by the constructor.
        isRequest = false;
        cameraHelper.closeCamera();
    }

    public USBMonitor getUSBMonitor() {
        return cameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) { }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        // Preview starts only when the surface exists, the camera is open and no preview is
        // running; the connect callback may already have set isPreview.
        if (!isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.startPreview(mUVCCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) { }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        if (isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.stopPreview();
            isPreview = false;
        }
    }

    /**
     * Uses the same sizing as Camera2.setPreviewSize: the capture rectangle, swapped for portrait,
     * is scaled by the larger of the two view-to-capture ratios. Example: a landscape 1280x720
     * view with 640x480 gives 1280x960.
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
        // A resulting change of bounds fires the listener set in setCameraView, which replaces
        // these params with its own.
        if (layoutParams.width != (int) source.right || layoutParams.height != (int) source.bottom) {
            layoutParams.height = (int) source.bottom;
            layoutParams.width = (int) source.right;
            cameraView.setLayoutParams(layoutParams);
        }
    }
}
