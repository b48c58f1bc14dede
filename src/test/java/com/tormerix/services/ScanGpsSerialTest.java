/*
 * Drives ScanBinder, GPSBinder and SerialPortBinder through Robolectric. Camera scans start the
 * capture activity from the intent the binder launches, feed it NV21 preview frames that carry a
 * QR code and check the barcode callback; the system scan path instead receives codes pushed by
 * ScanService. The GPS path starts the location service from the intent the binder sends and then
 * simulates fixes on the LocationManager. The serial test redirects /dev/ttyGS0 to the slave side
 * of a pseudo-terminal pair and exchanges bytes with the master side. Work queued on the main
 * looper runs only when the test idles it, so each step is followed by an idle before results are
 * checked.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mdm.location.LocationService;
import com.cydaza.tty.PtyPair;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.scan.ScanService;

/**
 * Device scan, GPS and USB serial port binders, each through its stand-in: the
 * camera (Robolectric's) under the capture activity, the system scan service, the MDM location
 * service, and the far end of /dev/ttyGS0 over the libttyjni stand-in's pseudo-terminal pair.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanGpsSerialTest {

    /** Collects what a scan hands back. */
    private static class Barcodes implements OnBarcodeCallBack {
        /**
         * Barcodes in the order they were delivered; tests compare the whole list, so a repeated
         * answer would show.
         */
        final List<String> codes = new ArrayList<>();
        /**
         * Error messages such as "Scan timeout", "Scan cancelled" or "Scan stopped".
         */
        final List<String> errors = new ArrayList<>();

        @Override
        public void onCaptured(String barcode) {
            codes.add(barcode);
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task already due on the main looper, which is where broadcasts and scan
        // results are delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MipcaActivityCapture startCapture(ScanBinder binder, long timeout, Barcodes callback) throws Exception {
        // The binder does not create the activity itself here: it only starts an intent, which is
        // picked up on the next line.
        binder.startScan(timeout, callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the binder started, so any extras the binder
        // put on it reach onCreate.
        ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, started);
        // setup() runs the activity through create, start and resume, which is where the camera
        // gets opened.
        return controller.setup().get();
    }

    private static Camera cameraOf(MipcaActivityCapture activity) throws Exception {
        // Reads the activity's private camera field by reflection, because preview frames are
        // injected through that Camera's shadow.
        Field field = MipcaActivityCapture.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /** An NV21 preview frame showing the QR code of text centred on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luminance plane followed by a chroma plane of half its size, e.g.
        // 640 x 480 needs 307200 + 153600 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luminance 255 gives a white picture.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // Chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The code fills three quarters of the shorter side, leaving a quiet zone around it; for
        // 640 x 480 that is 360 with left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Only luminance is set to 0 for dark modules; chroma stays neutral.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void captureActivityDecodesTheCameraFrameAndAnswersTheScan() throws Exception {
        // Every scan test builds a new binder, so no receiver is left over from an earlier test.
        ScanBinder binder = new ScanBinder(app);
        Barcodes callback = new Barcodes();
        MipcaActivityCapture activity = startCapture(binder, 10000, callback);
        Camera camera = cameraOf(activity);
        assertNotNull("capture opened the camera", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame without a code is skipped; the one with the QR code ends the scan.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        // Uniform grey with no code in it.
        Arrays.fill(blank, (byte) 200);
        shadowOf(camera).invokePreviewCallback(blank);
        idle();
        // The blank frame produced nothing, and the scan is still running.
        assertTrue(callback.codes.isEmpty());
        shadowOf(camera).invokePreviewCallback(qrFrame("PAY:4711-0815", size.width, size.height));
        idle();
        assertEquals(Arrays.asList("PAY:4711-0815"), callback.codes);
        // A single scan closes the activity once it has an answer.
        assertTrue(activity.isFinishing());

        // A single scan hands on one answer only: its receiver is gone.
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("barcode", "late"));
        idle();
        assertEquals(1, callback.codes.size());
        // Ending normally reports no error.
        assertTrue(callback.errors.isEmpty());
    }

    @Test
    public void captureActivityTimesOutAndIsCancelledWithAnError() throws Exception {
        ScanBinder binder = new ScanBinder(app);
        Barcodes callback = new Barcodes();
        MipcaActivityCapture activity = startCapture(binder, 3000, callback);
        // At 2900 ms the 3000 ms limit has not been reached yet.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertTrue(callback.errors.isEmpty());
        // 200 ms more goes past 3000 ms, so the timeout fires exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Scan timeout"), callback.errors);
        assertTrue(activity.isFinishing());

        // The same binder starts a second scan after the first one timed out.
        Barcodes cancelled = new Barcodes();
        MipcaActivityCapture second = startCapture(binder, 3000, cancelled);
        // Back cancels the scan; the callback gets an error and no code.
        second.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Scan cancelled"), cancelled.errors);
        assertTrue(cancelled.codes.isEmpty());
    }

    @Test
    public void continuousCaptureAnswersEachNewCodeOnTheSetActionUntilStopped() throws Exception {
        ScanBinder binder = new ScanBinder(app);
        // Results for this session arrive on this action instead of the default one.
        binder.setScanBroadCast("com.example.pos.SCANNED");
        Barcodes callback = new Barcodes();
        // Continuous scanning keeps the activity open after each code.
        binder.startScanUninterrupt(10000, callback);
        MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Camera camera = cameraOf(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The same code in the next frame is not answered again.
        for (String code : new String[]{"PAY:1", "PAY:1", "PAY:2"}) {
            shadowOf(camera).invokePreviewCallback(qrFrame(code, size.width, size.height));
            idle();
        }
        assertEquals(Arrays.asList("PAY:1", "PAY:2"), callback.codes);
        // Continuous mode leaves the activity open after answering.
        assertFalse(activity.isFinishing());

        // Stopping ends the session with an error message and closes the activity.
        binder.stopScan();
        idle();
        assertEquals(Arrays.asList("Scan stopped"), callback.errors);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continuousScanThroughTheSystemScanServiceUntilItTimesOut() throws Exception {
        // Installs the scan service into the application, so the binder can reach it instead of
        // the camera.
        ScanService service = ScanService.install(app);
        ScanBinder binder = new ScanBinder(app);
        // Switches the binder to the system scan service before the scan is started.
        binder.initForScanService();
        Barcodes callback = new Barcodes();
        binder.startScanUninterrupt(5000, callback);
        idle();
        // On this path no capture activity is started.
        assertTrue("the service is asked, no activity", shadowOf(app).getNextStartedActivity() == null);

        // Two different codes in a row both arrive, in the order presented.
        service.present("6901234567892");
        service.present("4006381333931");
        idle();
        assertEquals(Arrays.asList("6901234567892", "4006381333931"), callback.codes);

        // Advancing the clock by the full 5000 ms ends the continuous session with a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Scan timeout"), callback.errors);
        // The ended session's receiver is gone.
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("barcode", "late"));
        idle();
        // Still two: the late broadcast is not delivered.
        assertEquals(2, callback.codes.size());
    }

    @Test
    public void gpsFixComesFromTheLocationServiceUntilClosed() throws Exception {
        // Granted before the binder exists, since it asks for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSBinder binder = new GPSBinder(app);
        // The binder's constructor sends a start-service intent; the test checks its action and
        // package and then runs the service from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.mdm.location.service", start.getAction());
        assertEquals("com.mdm.location", start.getPackage());
        // create() followed by a start command with start id 1, as the system would do.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);

        List<GpsSource> fixes = new ArrayList<>();
        binder.startGPS(new OnGpsCallBack() {
            @Override
            public void onGetGps(GpsSource gps) {
                fixes.add(gps);
            }

            @Override
            public void onError(String message) {
                // Any error reported for the GPS session fails the test.
                fail(message);
            }
        });
        idle();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.3769);
        location.setLongitude(8.5417);
        location.setAccuracy(12.5f);
        // A whole number of seconds, so the second-resolution time string below can parse back to
        // exactly this value.
        location.setTime(1700000000000L);
        // The shadow LocationManager hands this fix to the listeners that are registered; the
        // binder turns it into a GpsSource.
        shadowOf(locationManager).simulateLocation(location);
        idle();

        assertEquals(1, fixes.size());
        GpsSource fix = fixes.get(0);
        assertEquals(47.3769, Double.parseDouble(fix.getLatitude()), 1e-9);
        assertEquals(8.5417, Double.parseDouble(fix.getLongitude()), 1e-9);
        // The radius is the accuracy turned into text: 12.5f becomes "12.5".
        assertEquals("12.5", fix.getRadius());
        // The message is the provider name of the fix, and GPS_PROVIDER is "gps".
        assertEquals("gps", fix.getMsg());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Formatting and parsing both use the default time zone, so the round trip gives back the
        // original milliseconds.
        assertEquals(1700000000000L, format.parse(fix.getTime()).getTime());

        binder.closeGPS();
        idle();
        // A new time 60 s later makes this a different fix, so the unchanged count below is down
        // to closeGPS.
        location.setTime(1700000060000L);
        shadowOf(locationManager).simulateLocation(location);
        idle();
        assertEquals(1, fixes.size());
    }

    @Test
    public void serialPortMovesBytesBothWaysAndTimesOutWhenSilent() throws Exception {
        // Closing the pair at the end of the try block releases both ends of the pseudo-terminal.
        try (PtyPair host = new PtyPair()) {
            // Points the serial library's /dev/ttyGS0 at the slave side of the pair, so the binder
            // opens that instead of a real device.
            System.setProperty("ttyjni.device./dev/ttyGS0", host.slave);
            SerialPortBinder port = new SerialPortBinder(app);
            // open must succeed before init configures the line.
            assertTrue(port.open());
            assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));

            byte[] request = {0x02, 0x00, 0x03, 0x40, 0x01, 0x05, 0x0d, 0x0a};
            host.send(request);
            // The bytes written on the master side come back unchanged within the 1000 ms limit.
            assertArrayEquals(request, port.readData(1000));

            byte[] answer = new byte[300];
            for (int i = 0; i < answer.length; i++) {
                // i * 7 kept to its low byte, e.g. i = 37 gives 259, which stores as 3; 300 bytes
                // in this pattern show any loss or reordering in a write larger than 256 bytes.
                answer[i] = (byte) (i * 7);
            }
            assertTrue(port.sendData(answer));
            // The master side waits up to 2000 ms for all 300 bytes.
            assertArrayEquals(answer, host.receive(answer.length, 2000));

            long begin = System.currentTimeMillis();
            try {
                // Nothing is pending, so a read with a 50 ms limit has to throw instead of
                // returning data.
                port.readData(50);
                fail("nothing was sent, the read must time out");
            } catch (Exception e) {
                assertEquals("A serial port timeout", e.getMessage());
            }
            // The failed read took at least 70 ms, longer than the 50 ms asked for.
            assertTrue(System.currentTimeMillis() - begin >= 70);
            assertTrue(port.close());
        } finally {
            // Cleared in finally so the redirect is removed even when an assertion fails.
            System.clearProperty("ttyjni.device./dev/ttyGS0");
        }
    }
}
