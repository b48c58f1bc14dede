package com.torrovik.cardterminal.hal.camera;

/**
 * Consumer of camera frames (e.g. a barcode decoder).
 */
public interface BaseFrameProcessor {

    /**
     * Capture size chosen by the camera, before the first frame is processed.
     */
    void onConfigureCamera(int width, int height);

    /**
     * The camera view has been laid out; the preview size can be fitted to it.
     */
    void onSetPreviewSize();

    void onProgressFrame(byte[] frame);
}
