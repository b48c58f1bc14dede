package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the texts and bitmaps of a JSON-typeset job; doWork turns them into dot rows
 * (DataCollecter) on PrintStack and closes the job with the end marker (null).
 */
public class PrintPrepareService {
    private static final class Item {
        final String text;
        final Bitmap bitmap;
        final PrintParams params;

        Item(String text, Bitmap bitmap, PrintParams params) {
            this.text = text;
            this.bitmap = bitmap;
            this.params = params;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public PrintPrepareService() {
    }

    public synchronized void clean() {
        items.clear();
    }

    public synchronized void addText(String text, PrintParams params) {
        items.add(new Item(text, null, params));
    }

    public synchronized void addBitmap(Bitmap bitmap, PrintParams params) {
        items.add(new Item(null, bitmap, params));
    }

    public synchronized void doWork() {
        PrintStack stack = PrintStack.getInstance();
        for (Item item : items) {
            byte[] rows = item.text != null
                    ? DataCollecter.getTextPrintData(item.text, item.params)
                    : DataCollecter.getBmpPrintData(item.bitmap, item.params);
            // An item without rows (empty text) adds nothing to the paper.
            if (rows != null && rows.length >= 48) {
                stack.add(new PrintStackBean(rows));
            }
        }
        items.clear();
        stack.add(null);
    }
}
