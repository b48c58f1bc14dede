/*
 * Runs one scan session from creation to a single broadcast outcome. onCreate reads the extras,
 * registers the stop receiver and arms the timeout. The camera is opened in onResume and released
 * in onPause. The preview starts in whichever of onResume or surfaceCreated finds both the camera
 * and the surface ready. Preview frames go through onPreviewFrame to the shared MultiFormatReader.
 * The finished flag is shared by the decode path and finishWithError, so after the first final
 * outcome later frames, timeouts, stops and back presses do nothing.
 */
package com.tormerix.zxing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * found (with extra "ifContinue", each new code, until the end), the scan times out
 * (GlobalTransData.ScanTimeout ms, none when 0), is cancelled or stopped ("STOP_SCAN"). The
 * outcome is broadcast on the action in extra "action" for ScanBinder's BarcodeBroadcastReceiver.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishWithError("Scan timeout");
        }
    };
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishWithError("Scan stopped");
        }
    };
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set before finish() so that frames, the timeout, a stop broadcast or a back press arriving
     * afterwards return early instead of broadcasting again.
     */
    private boolean finished = false;
    private String resultAction;
    private boolean continuous;
    /**
     * Suppresses only back-to-back repeats in continuous mode: decoding A, A, B, A broadcasts A,
     * B, A, because a different code replaces the remembered one.
     */
    private String lastCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        resultAction = getIntent().getStringExtra("action");
        continuous = getIntent().getBooleanExtra("ifContinue", false);
        registerReceiver(stopReceiver, new IntentFilter("android.intent.action.STOP_SCAN"));
        long timeout = GlobalTransData.getInstance().ScanTimeout;
        // A timeout of zero or below arms no timer, so the scan runs until a code, a stop, a
        // cancel or a camera failure ends it.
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
            // The surface can already exist when the activity resumes; if it does not yet,
            // surfaceCreated starts the preview once it appears.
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
        // Cancels a pending timeout so it cannot broadcast after the screen is gone; the
        // unregister pairs with the register in onCreate.
        handler.removeCallbacks(timeoutTask);
        unregisterReceiver(stopReceiver);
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
        // Read for each frame so the luminance source matches the buffer's current dimensions;
        // only the leading width×height luminance bytes of the NV21 data are used.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // lastCode starts as null, so the first decoded text never matches here.
            if (result.getText().equals(lastCode)) {
                return;
            }
            LogUtil.si(MipcaActivityCapture.class, "decoded " + result.getBarcodeFormat());
            lastCode = result.getText();
            sendBroadcast(new Intent(resultAction).putExtra(BarcodeBroadcastReceiver.EXTRA_BARCODE, lastCode));
            // In continuous mode the activity stays open and keeps broadcasting each new code
            // until it is stopped, times out or is cancelled.
            if (!continuous) {
                finished = true;
                finish();
            }
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } catch (ReaderException e) {
            LogUtil.si(MipcaActivityCapture.class, "frame not decoded: " + e);
        } finally {
            // Runs after every attempt, found or not, so that reader state left by decodeWithState
            // does not carry into the next frame.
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
            // The callback is cleared first so that no frame is delivered to a camera that is
            // being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void finishWithError(String error) {
        // Only the first outcome is broadcast; for example, a timeout firing after a stop
        // broadcast returns here without sending a second error.
        if (finished) {
            return;
        }
        finished = true;
        sendBroadcast(new Intent(resultAction).putExtra(BarcodeBroadcastReceiver.EXTRA_ERROR, error));
        finish();
    }
}
