package com.tormerix.printService;

import static org.junit.Assert.assertTrue;

import com.tormerix.aidl.OnPrinterListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads what the printer stand-in put on paper (the folder named by pos.printer.dir): job
 * listings and PBM dot rasters; and waits for a job's outcome.
 */
public final class PrintedPaper {
    private PrintedPaper() {
    }

    public static String listing(File dir, int job) throws IOException {
        return new String(Files.readAllBytes(new File(dir, "job-" + job + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    /** dots[y][x] of a P4 PBM file. */
    public static boolean[][] raster(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        String[] header = new String(b, 0, Math.min(32, b.length), StandardCharsets.US_ASCII).split("\\s+");
        int w = Integer.parseInt(header[1]);
        int h = Integer.parseInt(header[2]);
        int at = header[0].length() + 1 + header[1].length() + 1 + header[2].length() + 1;
        int rowBytes = (w + 7) / 8;
        boolean[][] dots = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dots[y][x] = (b[at + y * rowBytes + x / 8] & (0x80 >>> (x % 8))) != 0;
            }
        }
        return dots;
    }

    /** Columns [first, last] holding dots in rows [from, to), or null when there are none. */
    public static int[] inkColumns(boolean[][] dots, int from, int to) {
        int first = -1;
        int last = -1;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < dots[y].length; x++) {
                if (dots[y][x]) {
                    first = first < 0 ? x : Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    /** Records one job's outcome: onStart, then onFinish or onError. */
    public static final class Outcome implements OnPrinterListener {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile boolean started;
        public volatile boolean finished;
        public volatile int error;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onFinish() {
            finished = true;
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String detail) {
            error = errorCode;
            done.countDown();
        }

        public Outcome await() throws InterruptedException {
            assertTrue("print job ended", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
