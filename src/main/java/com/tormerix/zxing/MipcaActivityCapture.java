package com.tormerix.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.log.LogUtil;
import com.tormerix.services.BarcodeBroadcastReceiver;
import com.tormerix.utils.GlobalTransData;

/**
 * Scan screen: camera preview, each preview frame (NV21) decoded with zxing until a code is
 * found, the scan times out (GlobalTransData.ScanTimeout ms, none when 0) or is cancelled. The
 * outcome is broadcast on "BarcodeResultAction" for ScanBinder's BarcodeBroadcastReceiver.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String ACTION_RESULT = "BarcodeResultAction";

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishWithError("Scan timeout");
        }
    };
    private Camera camera;
    private SurfaceHolder holder;
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        long timeout = GlobalTransData.getInstance().ScanTimeout;
        if (timeout > 0) {
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (holder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            LogUtil.se(MipcaActivityCapture.class, e);
            finishWithError("Camera open failed");
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithError("Scan cancelled");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (finished || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            LogUtil.si(MipcaActivityCapture.class, "decoded " + result.getBarcodeFormat());
            finished = true;
            sendBroadcast(new Intent(ACTION_RESULT).putExtra(BarcodeBroadcastReceiver.EXTRA_BARCODE, result.getText()));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } catch (ReaderException e) {
            LogUtil.si(MipcaActivityCapture.class, "frame not decoded: " + e);
        } finally {
            reader.reset();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.se(MipcaActivityCapture.class, e);
            finishWithError("Camera preview failed");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void finishWithError(String error) {
        if (finished) {
            return;
        }
        finished = true;
        sendBroadcast(new Intent(ACTION_RESULT).putExtra(BarcodeBroadcastReceiver.EXTRA_ERROR, error));
        finish();
    }
}
