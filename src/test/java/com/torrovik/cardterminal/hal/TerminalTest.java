package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;

import com.cydaza.tty.PtyPair;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.tormerix.printService.PrintedPaper;
import com.torrovik.cardterminal.hal.BaseSerial.BaudRate;
import com.torrovik.cardterminal.hal.BaseSerial.DataBits;
import com.torrovik.cardterminal.hal.BaseSerial.Parity;
import com.torrovik.cardterminal.hal.BaseSerial.Port;
import com.torrovik.cardterminal.hal.BaseSerial.StopBits;
import com.torrovik.cardterminal.hal.camera.BaseCamera;
import com.torrovik.cardterminal.hal.camera.BaseFrameProcessor;
import com.torrovik.cardterminal.hal.camera.Camera2;
import com.torrovik.cardterminal.hal.camera.CameraSettings;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.clock.SetTimeReceiver;
import standin.installer.HiddenInstallerService;

/**
 * The hardware layer through the terminal: Terminal.getInstance() and init
 * over the device services and their stand-ins, then each device from AbstractTerminal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalTest {

    private static final String ROUTE = "ttyjni.device./dev/ttyUSB1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File paper;

    /** Preferences kept in memory. */
    static class MemoryPreferences implements Preferences {
        final Map<String, String> values = new HashMap<>();

        @Override
        public void saveData(Context context, String key, String value) {
            values.put(key, value);
        }

        @Override
        public String getData(Context context, String key) {
            return values.get(key);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        paper = folder.newFolder("paper");
        System.setProperty("pos.printer.dir", paper.getPath());
        AbstractTerminal.ourInstance = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("pos.printer.dir");
        System.clearProperty("pos.printer.paper");
        System.clearProperty(ROUTE);
        SystemProperties.set("ro.pos.testcard", "");
    }

    private AbstractTerminal terminal() {
        Terminal.getInstance().init(app, new MemoryPreferences());
        return AbstractTerminal.getInstance();
    }

    // ---- init and identity ----

    @Test
    public void initBuildsTheDevicesAndTellsWhichTerminalItIs() {
        try {
            AbstractTerminal.getInstance();
            fail("no terminal before Terminal.getInstance");
        } catch (UnsupportedOperationException expected) {
        }
        AbstractTerminal created = Terminal.getInstance();
        assertSame(created, AbstractTerminal.getInstance());
        try {
            created.getSN();
            fail("no device before init");
        } catch (UnsupportedOperationException expected) {
        }

        SystemProperties.set("ro.pos.sn", "SN77001234");
        ShadowBuild.setModel("POS Pro 2");
        AbstractTerminal terminal = terminal();
        assertSame(created, terminal);
        assertNotNull(terminal.getBuzzer());
        assertNotNull(terminal.getLED());
        assertNotNull(terminal.getCardReader());
        assertNotNull(terminal.getCryptoDevice());
        assertNotNull(terminal.getPrinter());
        assertNotNull(terminal.getSerial());
        assertEquals("SN77001234", terminal.getSN());
        assertEquals("POS_Pro_2", terminal.getModel());
        PosAccessoryManager device = PosAccessoryManager.getDefault();
        assertEquals(device.getVersion(1), ((TamperStatus) terminal).getTamperMessage());
        assertTrue(terminal.getInfo(), terminal.getInfo().startsWith("Kernel version  : " + device.getVersion(9) + "\n"));
        assertTrue(terminal.getInfo(), terminal.getInfo().contains("Tamper status   : " + device.getVersion(1) + "\n"));
        assertTrue(Arrays.asList(terminal.getPermissions()).contains("android.permission.FOREGROUND_SERVICE"));
    }

    // ---- clock ----

    @Test
    public void setDateTimeHandsTheTimeToTheSystemClock() {
        SetTimeReceiver clock = new SetTimeReceiver();
        app.registerReceiver(clock, new IntentFilter(SetTimeReceiver.ACTION_SET_TIME));
        terminal().setDateTime(app, "260315", "143005");
        shadowOf(Looper.getMainLooper()).idle();
        long expected = LocalDateTime.of(2026, 3, 15, 14, 30, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expected / 1000, clock.getSystemTime() / 1000);
    }

    // ---- software update and install state ----

    /**
     * Android 5+ refuses the implicit service intent (Terminal swallows the refusal), so the
     * intent Terminal builds is taken here and handed to the installer stand-in.
     */
    private InstallPackageState install(AbstractTerminal terminal, File update) {
        Intent[] built = new Intent[1];
        terminal.updateSoftware(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                built[0] = service;
                return null;
            }
        }, update);
        Intent started = built[0];
        assertNotNull(started);
        assertEquals(HiddenInstallerService.ACTION_INSTALL, started.getAction());
        File moved = new File(Environment.getExternalStorageDirectory(), update.getName());
        assertEquals(moved.getPath(), started.getData().getPath());
        assertFalse(update.exists());
        Robolectric.buildService(HiddenInstallerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return terminal.getInstallState();
    }

    @Test
    public void updateGoesToTheHiddenInstallerAndItsResultBecomesTheInstallState() throws Exception {
        AbstractTerminal terminal = terminal();
        assertEquals(InstallPackageState.INSTALL_NOT_STARTED, terminal.getInstallState());

        File apk = folder.newFile("update.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.closeEntry();
        }
        assertEquals(InstallPackageState.SUCCESS, install(terminal, apk));

        File notAnApk = folder.newFile("broken.apk");
        Files.write(notAnApk.toPath(), "not a package".getBytes(StandardCharsets.US_ASCII));
        assertEquals(InstallPackageState.FAILED_INVALID_APK, install(terminal, notAnApk));
        assertEquals("46201", terminal.getInstallState().code());
    }

    // ---- buzzer and LEDs ----

    @Test
    public void buzzerAndLedsDriveTheDevice() {
        AbstractTerminal terminal = terminal();
        PosAccessoryManager device = PosAccessoryManager.getDefault();
        int beeps = device.beepCount;
        terminal.getBuzzer().beepSuccess();
        assertEquals(150, device.beepTime);
        terminal.getBuzzer().beepError();
        assertEquals(560, device.beepTime);
        assertEquals(beeps + 2, device.beepCount);

        terminal.getLED().controlLED(BaseLED.LED_TYPE.LED_CTLS_2, BaseLED.LED_COLOR.LED_RED);
        assertEquals("on", device.leds.get(0x80));
        terminal.getLED().controlLED(BaseLED.LED_TYPE.LED_CTLS_4, BaseLED.LED_COLOR.LED_GREEN);
        assertEquals("on", device.leds.get(0x40));
        terminal.getLED().controlLED(BaseLED.LED_TYPE.LED_CTLS_2, BaseLED.LED_COLOR.LED_OFF);
        assertEquals("off", device.leds.get(0x80));
    }

    // ---- card reader ----

    @Test
    public void cardReaderReadsTheSwipeAndTalksToTheChip() throws Exception {
        String track1 = "B4761739001010119^VISA TEST/CARD^2512201000000000000";
        String track2 = "4761739001010119=25122010000000000";
        File card = folder.newFile("card.properties");
        Files.write(card.toPath(), ("present=mag,icc\n"
                + "track1=" + track1 + "\ntrack2=" + track2 + "\ntrack3=\n"
                + "atr=3B6800000073C84013009000\n"
                + "tag.4F=A0000000031010\ntag.50=5649534120435245444954\ntag.87=01\n").getBytes(StandardCharsets.US_ASCII));
        SystemProperties.set("ro.pos.testcard", card.getPath());

        BaseCardReader reader = terminal().getCardReader();
        reader.enable(app, true, true, false);
        assertTrue(reader.magneticCardSwiped());
        MagneticCardInfo tracks = new MagneticCardInfo();
        reader.readMagneticCard(tracks);
        assertArrayEquals(track1.getBytes(StandardCharsets.US_ASCII), tracks.getTrack1());
        assertArrayEquals(track2.getBytes(StandardCharsets.US_ASCII), tracks.getTrack2());
        assertEquals(null, tracks.getTrack3());

        assertTrue(reader.cardInserted());
        assertEquals(12, reader.resetICC());
        byte[] aid = ByteUtils.hexStringToByteArray("A0000000031010");
        APDUCommand select = new APDUCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aid, 256);
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        assertEquals((byte) 0x00, select.getSwb());
        // FCI: 6F (84 AID, A5 (50 label "VISA CREDIT", 87 priority 01)).
        assertEquals("6F1B" + "8407A0000000031010" + "A510" + "500B5649534120435245444954" + "870101",
                ByteUtils.bytesToHexString(Arrays.copyOf(select.getDataOut(), select.getDataOutLen())));

        APDUCommand getData = new APDUCommand((byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F, null, 256);
        assertEquals(0, reader.exchangeAPDU(getData));
        assertEquals((byte) 0x6A, getData.getSwa());
        assertEquals((byte) 0x88, getData.getSwb());
        reader.disable();
        assertFalse(reader.cardInserted());
    }

    // ---- check printer ----

    /** Runs of rows holding dots in rows [from, to): {first row, last row, dots}. */
    private static List<int[]> bands(boolean[][] dots, int from, int to) {
        List<int[]> bands = new ArrayList<>();
        int[] band = null;
        for (int y = from; y < to; y++) {
            int ink = 0;
            for (boolean dot : dots[y]) {
                ink += dot ? 1 : 0;
            }
            if (ink > 0) {
                if (band == null) {
                    band = new int[]{y, y, 0};
                    bands.add(band);
                }
                band[1] = y;
                band[2] += ink;
            } else {
                band = null;
            }
        }
        return bands;
    }

    @Test
    public void receiptIsPrintedAndMissingPaperIsReported() throws Exception {
        BaseCheckPrinter printer = terminal().getPrinter();
        assertFalse(printer.isPaperMissing());

        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A logo line names its image in files/conffiles; a missing logo is left out.
        File conffiles = new File(app.getFilesDir(), "conffiles");
        conffiles.mkdirs();
        Files.write(new File(conffiles, "logo.png").toPath(), png.toByteArray());
        String receipt = "~logo.png\r\n~missing.png\r\n!TOTAL      12.50\r\nTOTAL      12.50\r\n$"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\r\n";
        // Printed from a worker thread, as the command loop does.
        PrintException[] failed = new PrintException[1];
        Thread worker = new Thread(() -> {
            try {
                printer.print(app, receipt);
            } catch (PrintException e) {
                failed[0] = e;
            }
        });
        worker.start();
        worker.join(20000);
        assertEquals(null, failed[0]);
        assertFalse(printer.printInProgress());

        assertEquals("[raster file=job-1-1.pbm]\n", PrintedPaper.listing(paper, 1));
        boolean[][] dots = PrintedPaper.raster(new File(paper, "job-1-1.pbm"));
        int height = dots.length;
        // The images: the first and the last 20 rows, centered ((384 - 40) / 2 = 172).
        for (int y = 0; y < 20; y++) {
            assertArrayEquals(new int[]{172, 211}, PrintedPaper.inkColumns(dots, y, y + 1));
            assertArrayEquals(new int[]{172, 211}, PrintedPaper.inkColumns(dots, height - 1 - y, height - y));
        }
        // Between them the two text lines, from the left edge; the bold one (first) carries more ink.
        List<int[]> lines = bands(dots, 20, height - 20);
        assertEquals(2, lines.size());
        assertTrue(PrintedPaper.inkColumns(dots, lines.get(0)[0], lines.get(0)[1] + 1)[0] < 4);
        assertTrue(lines.get(0)[2] > lines.get(1)[2]);

        System.setProperty("pos.printer.paper", "0");
        assertTrue(printer.isPaperMissing());
        try {
            printer.print(app, "NO PAPER\r\n");
            fail("printed without paper");
        } catch (PrintException e) {
            assertEquals("14002", e.getErrorCode().code());
        }
        assertFalse(printer.printInProgress());
    }

    // ---- serial port ----

    @Test
    public void serialFramesGoOutAndComeBackOneByOne() throws Exception {
        BaseSerial serial = terminal().getSerial();
        try (PtyPair pty = new PtyPair()) {
            System.setProperty(ROUTE, pty.slave);
            serial.open(BaudRate.BAUD_RATE_115200, DataBits.DATA_BITS_8, Parity.NO, StopBits.STOP_BITS_1, Port.RS232);

            byte[] request = {0x02, 0x00, 0x02, 0x40, 0x05, 0x47};
            serial.write(request);
            assertArrayEquals(request, pty.receive(request.length, 2000));

            // ACK and the start of the response arrive together, the rest of the response
            // later together with the next frame: read(timeout, len) takes only what was asked.
            byte[] response = {0x02, 0x00, 0x03, 0x41, 0x01, 0x00, 0x41};
            byte[] next = {0x02, 0x00, 0x01, 0x15, 0x16};
            pty.send(new byte[]{0x06, 0x02, 0x00, 0x03});
            assertArrayEquals(new byte[]{0x06}, serial.read(500, 1));
            Thread device = new Thread(() -> {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                }
                pty.send(new byte[]{0x41, 0x01, 0x00, 0x41, 0x02, 0x00, 0x01, 0x15, 0x16});
            });
            device.start();
            assertArrayEquals(response, serial.read(1000, response.length));
            device.join();
            assertArrayEquals(next, serial.read(1000, next.length));

            // Nothing more on the line: the read times out.
            try {
                serial.read(150, 1);
                fail("expected a timeout");
            } catch (SerialTimeoutException e) {
                assertEquals("48006", e.getErrorCode().code());
            }
            serial.close();
        }

        System.setProperty(ROUTE, "/nonexistent/ttyUSB1");
        System.setProperty("ttyjni.device./dev/ttyUSB2", "/nonexistent/ttyUSB2");
        try {
            serial.open(BaudRate.BAUD_RATE_115200, DataBits.DATA_BITS_8, Parity.NO, StopBits.STOP_BITS_1, Port.RS232);
            fail("expected an open error");
        } catch (SerialOpenException e) {
            assertEquals("48002", e.getErrorCode().code());
        } finally {
            System.clearProperty("ttyjni.device./dev/ttyUSB2");
        }
    }

    // ---- camera ----

    @Test
    public void camera2OpensTheMatchingCameraAndRefusesAMissingOne() throws Exception {
        AbstractTerminal terminal = terminal();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(Camera2.CAMERA_BACK, ShadowCameraCharacteristics.newCameraCharacteristics());

        terminal.initCamera(app, new CameraSettings(CameraSettings.Priority.CAMERA2, CameraSettings.Type.BACK));
        BaseCamera back = terminal.getCamera();
        assertTrue(back instanceof Camera2);
        back.open();
        back.close();

        terminal.initCamera(app, new CameraSettings(CameraSettings.Priority.CAMERA2, CameraSettings.Type.FRONT));
        BaseCamera front = terminal.getCamera();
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

        AbstractTerminal terminal = terminal();
        terminal.initCamera(app, new CameraSettings(CameraSettings.Priority.USB, CameraSettings.Type.BACK));
        BaseCamera camera = terminal.getCamera();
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
        camera.setCameraView(new UVCCameraTextureView(app));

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
