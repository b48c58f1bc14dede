package com.torrovik.cardterminal.hal.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;


import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * H9: the cameras. Camera2 opens the camera the settings ask for (and reports one that is not
 * there); UsbCamera hands the frames of a plugged-in UVC camera (stand-in helper, test frame
 * source) to the frame processor after configuring it with the best preview size.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void camera2OpensTheMatchingCameraAndRefusesAMissingOne() throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(Camera2.CAMERA_BACK, ShadowCameraCharacteristics.newCameraCharacteristics());

        Camera2 back = new Camera2(manager, new CameraSettings(CameraSettings.Priority.CAMERA2, CameraSettings.Type.BACK));
        back.open();
        back.close();

        Camera2 front = new Camera2(manager, new CameraSettings(CameraSettings.Priority.CAMERA2, CameraSettings.Type.FRONT));
        try {
            front.open();
            fail("no front camera: open must fail");
        } catch (OpenCameraFailException expected) {
        }
        front.close();
    }

    @Test
    public void usbCameraFramesReachTheProcessor() throws Exception {
        List<byte[]> frames = Arrays.asList(new byte[]{1, 2, 3}, new byte[]{4, 5}, new byte[]{6});
        List<byte[]> processed = new ArrayList<>();
        int[] configured = new int[2];
        CountDownLatch done = new CountDownLatch(frames.size());

        UsbCamera camera = new UsbCamera(context, new CameraSettings(CameraSettings.Priority.USB, CameraSettings.Type.BACK));
        camera.setBaseFrameProcessor(new BaseFrameProcessor() {
            @Override
            public void onConfigureCamera(int width, int height) {
                configured[0] = width;
                configured[1] = height;
            }

            @Override
            public void onSetPreviewSize() {
            }

            @Override
            public void onProgressFrame(byte[] frame) {
                processed.add(frame);
                done.countDown();
            }
        });
        camera.setCameraView(new UVCCameraTextureView(context));

        UVCCameraHelper helper = UVCCameraHelper.getInstance();
        // Plugging the camera in asks for permission, opens it and starts the preview.
        helper.attachDevice(new UVCCameraHelper.FrameSource() {
            private int next;

            @Override
            public List<Size> getSupportedSizes() {
                return Arrays.asList(new Size(320, 240), new Size(1280, 720), new Size(640, 360), new Size(480, 480));
            }

            @Override
            public byte[] readFrame(Size size, int frameFormat) throws InterruptedException {
                if (next == frames.size()) {
                    Thread.sleep(Long.MAX_VALUE);
                }
                return frames.get(next++);
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertTrue(helper.isCameraOpened());
            // Within 640x480 and not smaller in either side than the earlier pick: 640x360.
            assertArrayEquals(new int[]{640, 360}, configured);
            assertEquals(frames, processed);

            camera.close();
            assertFalse(helper.isCameraOpened());
        } finally {
            helper.detachDevice();
        }
    }
}
