package com.torrovik.cardterminal.hal.camera;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

/**
 * A camera shows its preview in the camera view and hands each frame to the frame processor.
 */
public abstract class BaseCamera {

    public abstract void setCameraView(View cameraView);

    public abstract void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor);

    public abstract void open() throws OpenCameraFailException;

    public abstract void close();
}
