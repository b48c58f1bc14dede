package com.tormerix.printService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormerix.print.DataCollecter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * JSON typesetting: a "spos" job handed to PrintService by PrintJsonFactory becomes dot rows
 * (DataCollecter), goes through PrintStack in packages of DataCollecter.ONETIME rows and reaches
 * the SP's printer as raw command frames; the printer stand-in's raster is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServiceTest {

    @Rule
    public TemporaryFolder paper = new TemporaryFolder();

    @Before
    public void printerOutput() {
        System.setProperty("pos.printer.dir", paper.getRoot().getPath());
    }

    @After
    public void paperBack() {
        System.clearProperty("pos.printer.dir");
        System.clearProperty("pos.printer.paper");
    }

    private static String job(String text) {
        return "{\"spos\":[{\"content-type\":\"txt\",\"content\":\"" + text + "\",\"size\":24,\"position\":\"center\",\"bold\":true},"
                + "{\"content-type\":\"jpg\",\"position\":\"right\"}]}";
    }

    @Test
    public void jsonJobIsPrintedAsDotRows() throws Exception {
        Bitmap block = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        block.eraseColor(Color.BLACK);

        new PrintJsonFactory(job("TOTAL 12.50"), new Bitmap[]{block}).AddToPrintService(new PrintParams(1, 0, 10));
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        PrintService.getInstance().print(outcome);
        outcome.await();
        assertTrue(outcome.started);
        assertTrue(outcome.finished);

        boolean[][] dots = PrintedPaper.raster(new File(paper.getRoot(), "job-1-1.pbm"));
        int height = dots.length;
        // The bitmap is the last 40 rows, right-aligned: columns 320..383 black, nothing left of it.
        int blockTop = height - 40;
        assertTrue("the text comes first", blockTop > 0);
        for (int y = blockTop; y < height; y++) {
            assertEquals("row " + y, 320, PrintedPaper.inkColumns(dots, y, y + 1)[0]);
            for (int x = 320; x < 384; x++) {
                assertTrue("dot " + x + "," + y, dots[y][x]);
            }
        }
        assertFalse("no black row above the block", dots[blockTop - 1][383]);
        // More rows than one package: the rows crossed PrintStack's package boundary whole.
        assertTrue(height > DataCollecter.ONETIME);
        // The text above, centered: its ink sits around the middle of the 384 dots.
        int[] text = PrintedPaper.inkColumns(dots, 0, blockTop);
        assertNotNull(text);
        assertTrue("centered " + text[0] + ".." + text[1], Math.abs((text[0] + text[1]) / 2 - 192) <= 3);
        assertTrue("wide text " + text[0] + ".." + text[1], text[1] - text[0] > 100);

        // A job with nothing to print still finishes.
        new PrintJsonFactory("{\"spos\":[]}", new Bitmap[0]).AddToPrintService(new PrintParams(1, 0, 10));
        PrintedPaper.Outcome empty = new PrintedPaper.Outcome();
        PrintService.getInstance().print(empty);
        assertTrue(empty.await().finished);
    }

    @Test
    public void paperOutIsReported() throws Exception {
        System.setProperty("pos.printer.paper", "0");
        new PrintJsonFactory("{\"spos\":[{\"content-type\":\"txt\",\"content\":\"NO PAPER\",\"size\":16}]}",
                new Bitmap[0]).AddToPrintService(new PrintParams(1, 0, 0));
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        PrintService.getInstance().print(outcome);
        assertEquals(-40002, outcome.await().error);
        // The job fits in one package, the last: the watchdog that then runs does not follow the error
        // with onFinish.
        Thread.sleep(1500);
        assertFalse(outcome.finished);
        assertFalse(new File(paper.getRoot(), "job-1.txt").exists());
    }
}
