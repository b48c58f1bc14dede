/*
 * Exercises PrinterBinder end to end against a printer that writes each job into a temporary
 * folder: job N leaves a text listing, read back through PrintedPaper.listing, plus one image or
 * raster file per printed item, named job-N-M. Each test queues work either as a JSON "spos" job
 * with its bitmaps or as PrintLine objects followed by beginPrint, waits on a
 * PrintedPaper.Outcome, and then checks the listing's header lines, image sizes and pixels. The
 * output directory and paper flag are passed through system properties that the setup sets and the
 * teardown clears around every test.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.printService.PrintedPaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * PrinterBinder on the printer stand-in: a JSON job of "spos" entries, text and bitmap lines in
 * layout typesetting (the default), a bitmap line wider than the paper in pos typesetting, and
 * the missing paper; each reads back what the stand-in printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterBinderTest {

    /**
     * Fresh output directory for each test, so job numbering and file names such as job-1-1.bmp
     * always refer to this test's own first job.
     */
    @Rule
    public TemporaryFolder paper = new TemporaryFolder();

    private PrinterBinder binder;

    @Before
    public void printer() {
        // Set before the binder is constructed, so the directory is already in place for every job
        // the binder prints.
        System.setProperty("pos.printer.dir", paper.getRoot().getPath());
        binder = new PrinterBinder(RuntimeEnvironment.getApplication());
    }

    @After
    public void paperBack() {
        // System properties outlive a test; clearing both keeps a "no paper" setting from leaking
        // into the next test.
        System.clearProperty("pos.printer.dir");
        System.clearProperty("pos.printer.paper");
    }

    /**
     * Fully black, so every pixel prints as a dot and any pixel can be probed for black after
     * printing.
     */
    private static Bitmap black(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        return b;
    }

    /**
     * Decodes an image the printer wrote into the output folder, such as job-1-1.bmp for the first
     * image of job 1.
     */
    private Bitmap decode(String name) throws Exception {
        byte[] file = Files.readAllBytes(new File(paper.getRoot(), name).toPath());
        return BitmapFactory.decodeByteArray(file, 0, file.length);
    }

    /** The line after the header line that holds the given settings. */
    private static void assertPrinted(String listing, String settings, String text) {
        // Split into lines so each printed text can be checked against the header line just above
        // it.
        String[] lines = listing.split("\n");
        // Starts at 1 because a text line at index 0 has no header line above it; the first line
        // equal to the text decides the result.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].equals(text)) {
                // For example, "[text align=1 size=24 effect=1 ...]" followed by "TOTAL 12.50"
                // passes for settings "align=1 size=24 effect=1"; the trailing space keeps
                // "size=2" from matching "size=24".
                assertTrue(lines[i - 1], lines[i - 1].startsWith("[text " + settings + " "));
                return;
            }
        }
        // Reached only when no line equals the text; the whole listing goes into the message.
        throw new AssertionError(text + " not printed:\n" + listing);
    }

    @Test
    public void sposJsonEntriesArePrinted() throws Exception {
        // Three entries: two text lines and one jpg entry with no content, which takes its picture
        // from the bitmap array passed next to the JSON.
        String json = "{\"spos\":["
                + "{\"content-type\":\"txt\",\"content\":\"TOTAL 12.50\",\"size\":24,\"position\":\"center\",\"bold\":true},"
                + "{\"content-type\":\"txt\",\"content\":\"CARD ****1234\",\"size\":18,\"position\":\"right\",\"italic\":true},"
                + "{\"content-type\":\"jpg\",\"position\":\"left\"}]}";
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        binder.print(json, new Bitmap[]{black(40, 16)}, outcome);
        // Blocks until the job has ended, so the listing and image files below are complete.
        outcome.await();
        assertTrue(outcome.started);
        assertTrue(outcome.finished);

        String listing = PrintedPaper.listing(paper.getRoot(), 1);
        // Centre maps to align=1 and bold to effect=1.
        assertPrinted(listing, "align=1 size=24 effect=1", "TOTAL 12.50");
        // Right maps to align=2 and italic to effect=2.
        assertPrinted(listing, "align=2 size=18 effect=2", "CARD ****1234");
        // The image entry is left-aligned (align=0) but still shows size 18 and effect 2 from the
        // CARD entry before it.
        assertTrue(listing, listing.contains("[image align=0 size=18 effect=2"));
        Bitmap image = decode("job-1-1.bmp");
        assertEquals(40, image.getWidth());
        assertEquals(16, image.getHeight());
        // Centre pixel of the 40 x 16 bitmap, which stays black after printing.
        assertEquals(Color.BLACK, image.getPixel(20, 8));
        // Three feed lines close the job.
        assertTrue(listing, listing.endsWith("]\n\n\n\n"));

        // A thin rule as high as its width is past a whole byte (4 dots) still prints.
        PrintedPaper.Outcome rule = new PrintedPaper.Outcome();
        // The printer's second job, so its image is job-2-1.bmp.
        binder.print("{\"spos\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}", new Bitmap[]{black(300, 4)}, rule);
        assertTrue(rule.await().finished);
        // 296 is 37 whole bytes of 8 dots, 4 dots fewer than the 300 given.
        assertEquals(296, decode("job-2-1.bmp").getWidth());
    }

    @Test
    public void textAndBitmapLinesInLayoutTypesetting() throws Exception {
        // The line cache is cleaned before these lines are added, so the job holds only the two
        // lines below.
        binder.cleanCache();
        binder.addPrintLine(new TextPrintLine("PAID", PrintLine.RIGHT, 32));
        binder.addPrintLine(new BitmapPrintLine(black(96, 20), PrintLine.CENTER));
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        binder.beginPrint(outcome);
        outcome.await();
        assertTrue(outcome.finished);

        // In layout typesetting the whole job comes out as a single raster file rather than one
        // entry per line.
        assertEquals("[raster file=job-1-1.pbm]\n", PrintedPaper.listing(paper.getRoot(), 1));
        // One row per dot line; inkColumns gives the first and last inked columns within a range
        // of rows.
        boolean[][] dots = PrintedPaper.raster(new File(paper.getRoot(), "job-1-1.pbm"));
        int height = dots.length;
        // The binder reports the same pixel height it rendered, with text and bitmap stacked on
        // top of each other.
        assertEquals(height, binder.getPrintPixelHeight());
        // The bitmap: the last 20 rows, centered ((384 - 96) / 2 = 144).
        for (int y = height - 20; y < height; y++) {
            // The 96-dot bitmap centred on 384 dots starts at 144 and ends at 144 + 96 - 1 = 239.
            assertEquals(144, PrintedPaper.inkColumns(dots, y, y + 1)[0]);
            assertEquals(239, PrintedPaper.inkColumns(dots, y, y + 1)[1]);
        }
        // The text above, right-aligned: its ink as wide as the glyphs' and ending where their
        // advance ends at the right edge.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Same size and anti-aliasing as the text line, so the measured glyph box matches what was
        // rendered.
        paint.setTextSize(32);
        Rect bounds = new Rect();
        paint.getTextBounds("PAID", 0, 4, bounds);
        // Right alignment puts the end of the advance at 384; for example, an advance of 70 dots
        // would start the text at 314.
        float left = 384 - paint.measureText("PAID");
        int[] ink = PrintedPaper.inkColumns(dots, 0, height - 20);
        // Rows above the bitmap must hold the text's ink.
        assertNotNull(ink);
        // The glyph box is offset from the pen position; a tolerance of 2 dots allows for
        // anti-aliased edges after they are turned into dots.
        assertEquals(left + bounds.left, ink[0], 2);
        assertEquals(left + bounds.right - 1, ink[1], 2);
    }

    @Test
    public void wideBitmapLineIsScaledToThePaper() throws Exception {
        // Type 0 sends the bitmap line out as its own image entry instead of through a rendered
        // raster.
        binder.setPrintTypesettingType(0);
        binder.cleanCache();
        // 768 x 100: black left half, white right half.
        Bitmap wide = Bitmap.createBitmap(768, 100, Bitmap.Config.ARGB_8888);
        // White background; only the left half is painted black below.
        wide.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Columns 0 to 383 of the 768 are black.
        new Canvas(wide).drawRect(0, 0, 384, 100, black);
        binder.addPrintLine(new BitmapPrintLine(wide, PrintLine.LEFT));
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        binder.beginPrint(outcome);
        outcome.await();
        assertTrue(outcome.finished);

        // Left alignment shows up as align=0 on the image entry.
        assertTrue(PrintedPaper.listing(paper.getRoot(), 1).startsWith("[image align=0 "));
        Bitmap printed = decode("job-1-1.bmp");
        // A 768-dot width is scaled to 384, a factor of one half, so the height of 100 becomes 50.
        assertEquals(384, printed.getWidth());
        assertEquals(50, printed.getHeight());
        // After halving, the black/white boundary falls at column 192; the probes at 185 and 199
        // stay clear of the columns that scaling may blend.
        assertEquals(Color.BLACK, printed.getPixel(5, 25));
        assertEquals(Color.BLACK, printed.getPixel(185, 25));
        assertEquals(Color.WHITE, printed.getPixel(199, 25));
        assertEquals(Color.WHITE, printed.getPixel(380, 25));
    }

    @Test
    public void missingPaperIsReported() throws Exception {
        // "0" tells the printer it has no paper.
        System.setProperty("pos.printer.paper", "0");
        // The paper query reflects the property right away, before any job is started.
        assertFalse(binder.queryIfHavePaper());
        binder.addPrintLine(new TextPrintLine("NO PAPER"));
        PrintedPaper.Outcome outcome = new PrintedPaper.Outcome();
        binder.beginPrint(outcome);
        // The job ends with the no-paper error instead of finishing.
        assertEquals(PrinterBinder.PRINTER_ERROR_NO_PAPER, outcome.await().error);
        assertFalse(outcome.finished);
        // No listing is written for the rejected job.
        assertFalse(new File(paper.getRoot(), "job-1.txt").exists());
    }
}
