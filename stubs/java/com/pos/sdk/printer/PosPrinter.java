// Stand-in for the device SDK's printer. No printer is present: what a job holds (text with its
// parameters, images, raw dot rows) is written by print() through PrintOutput to files a test
// can read, and the printer reports like a device: onInfo when the job starts (state printing)
// and when it is done (state finished), or onError(2) when there is no paper.
package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PosPrinter {

    public static final int STATE_IDLE = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_PRINTING = 2;
    public static final int STATE_ERROR = 3;

    /** onInfo what: the job started, the job is done (extra = job number). */
    public static final int INFO_START = 1;
    public static final int INFO_FINISH = 2;
    /** onError state: no paper. */
    public static final int ERROR_NO_PAPER = 2;

    public interface EventListener {
        void onError(PosPrinter printer, int state, int extra);

        void onInfo(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int hori, int x0, int x1, int x2);
    }

    /** Print settings; getParameters hands out a copy, setParameters takes one. */
    public static class Parameters {
        private int fontSize = 24;
        private int fontEffet = 0;
        private int printAlign = 0;
        private int lineSpace = 0;
        private int printGray = 1500;
        private String fontName;
        private int printStepByKeyStroke = 1;

        Parameters copy() {
            Parameters p = new Parameters();
            p.fontSize = fontSize;
            p.fontEffet = fontEffet;
            p.printAlign = printAlign;
            p.lineSpace = lineSpace;
            p.printGray = printGray;
            p.fontName = fontName;
            p.printStepByKeyStroke = printStepByKeyStroke;
            return p;
        }

        String describe() {
            return "align=" + printAlign + " size=" + fontSize + " effect=" + fontEffet
                    + " linespace=" + lineSpace + " gray=" + printGray
                    + (fontName == null ? "" : " font=" + fontName);
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontEffet() {
            return fontEffet;
        }

        public void setFontEffet(int fontEffet) {
            this.fontEffet = fontEffet;
        }

        public int getPrintAlign() {
            return printAlign;
        }

        public void setPrintAlign(int printAlign) {
            this.printAlign = printAlign;
        }

        public int getLineSpace() {
            return lineSpace;
        }

        public void setLineSpace(int lineSpace) {
            this.lineSpace = lineSpace;
        }

        public void setPrintGray(int printGray) {
            this.printGray = printGray;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public void setPrintStepByKeyStroke(int onOff) {
            this.printStepByKeyStroke = onOff;
        }
    }

    /** One entry of a batch: a text (newLine: a line feed follows it) or a bitmap. */
    public class PrintData {
        final Parameters params;
        final boolean newLine;
        final String text;
        final Bitmap bitmap;

        public PrintData(Parameters params, boolean newLine, String text) {
            this.params = params.copy();
            this.newLine = newLine;
            this.text = text;
            this.bitmap = null;
        }

        public PrintData(Parameters params, Bitmap bitmap) {
            this.params = params.copy();
            this.newLine = false;
            this.text = null;
            this.bitmap = bitmap;
        }
    }

    /** A cached item: a header line and either text or the bytes of an image or raster. */
    private static final class Item {
        final String header;
        final String text;
        final byte[] data;
        final String ext;

        Item(String header, String text, byte[] data, String ext) {
            this.header = header;
            this.text = text;
            this.data = data;
            this.ext = ext;
        }
    }

    private final int index;
    private Parameters parameters = new Parameters();
    private EventListener listener;
    private final List<Item> cache = new ArrayList<>();
    private volatile int state = STATE_IDLE;
    private boolean released = false;

    private PosPrinter(int index) {
        this.index = index;
    }

    public static int getNumberOfPrinters() {
        return 1;
    }

    public static int getPrinterInfo(int index, PosPrinterInfo info) {
        if (index < 0 || index >= getNumberOfPrinters()) {
            return -1;
        }
        info.mType = 1;
        info.mName = "printer" + index;
        info.mAddress = "internal";
        info.mPixelX = PrintOutput.DOTS;
        info.mHavePaper = PrintOutput.hasPaper() ? 1 : 0;
        return 0;
    }

    public static PosPrinter open(int index) {
        if (index < 0 || index >= getNumberOfPrinters()) {
            return null;
        }
        return new PosPrinter(index);
    }

    public synchronized Parameters getParameters() {
        return parameters.copy();
    }

    public synchronized void setParameters(Parameters params) {
        parameters = params.copy();
    }

    public synchronized void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public int getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
        return 0;
    }

    public synchronized void addTextToCurCache(String text) {
        cache.add(new Item("text " + parameters.describe(), text, null, null));
    }

    /** Reads the image file now (a device path under /sdcard is the external storage). */
    public synchronized void addBmpToCurCache(String path) {
        File file = devicePath(path);
        try {
            String name = file.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "img";
            cache.add(new Item("image " + parameters.describe(), null, Files.readAllBytes(file.toPath()), ext));
        } catch (IOException e) {
            // A missing picture leaves nothing on the paper, as on the device.
        }
    }

    /** Raw dot rows, 48 bytes (384 dots) a row. */
    public synchronized void addRawDataToCache(byte[] data) {
        cache.add(new Item("raster", null, data.clone(), "pbm"));
    }

    public synchronized void addBatchDataToCache(List<PrintData> list) {
        for (PrintData d : list) {
            if (d.bitmap != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                d.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                cache.add(new Item("image " + d.params.describe(), null, png.toByteArray(), "png"));
            } else if (d.text != null) {
                cache.add(new Item("text " + d.params.describe(), d.newLine ? d.text + "\n" : d.text, null, null));
            }
        }
    }

    public synchronized void cleanCache() {
        cache.clear();
    }

    /** Prints the cache on the printer's own thread and reports as a device does. */
    public void print() {
        List<Item> job;
        synchronized (this) {
            job = new ArrayList<>(cache);
        }
        run(job);
    }

    /** Prints one text at once, with the current parameters; the cache stays as it is. */
    public void printText(String text) {
        List<Item> job = new ArrayList<>();
        synchronized (this) {
            job.add(new Item("text " + parameters.describe(), text, null, null));
        }
        run(job);
    }

    private void run(final List<Item> job) {
        final EventListener l;
        synchronized (this) {
            l = listener;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PrintOutput.hasPaper()) {
                    state = STATE_ERROR;
                    if (l != null) {
                        l.onError(PosPrinter.this, ERROR_NO_PAPER, 0);
                    }
                    return;
                }
                state = STATE_PRINTING;
                PrintOutput.Job out = PrintOutput.newJob();
                if (l != null) {
                    l.onInfo(PosPrinter.this, INFO_START, 0);
                }
                for (Item item : job) {
                    if (item.text != null) {
                        out.text(item.header, item.text);
                    } else if ("raster".equals(item.header)) {
                        out.raster().add(item.data, 0, item.data.length);
                    } else {
                        out.image(item.header, item.data, item.ext);
                    }
                }
                state = STATE_FINISHED;
                if (l != null) {
                    l.onInfo(PosPrinter.this, INFO_FINISH, 0);
                }
            }
        }, "PosPrinter-" + index).start();
    }

    public synchronized void release() {
        released = true;
        cache.clear();
    }

    /** Paper feed commands: accepted (0) unless the printer was released. */
    public int setPrintCtrlFeed(int strength) {
        return released ? -1 : 0;
    }

    public int setPrintCtrlFeed(int blackTag, int strength) {
        return released ? -1 : 0;
    }

    public int setPrintCtrlFeed(int strength, int blackTag, int max) {
        return released ? -1 : 0;
    }

    /** On the device /sdcard is the external storage. */
    static File devicePath(String path) {
        if (path.startsWith("/sdcard/")) {
            return new File(Environment.getExternalStorageDirectory(), path.substring("/sdcard/".length()));
        }
        return new File(path);
    }
}
