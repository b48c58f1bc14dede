package com.tormerix.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.tormerix.printService.PrintParams;
import com.tormerix.utils.SaveBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns texts and bitmaps of JSON typesetting into the printer's dot rows: 384 dots a row, 48
 * bytes, one bit a dot (most significant first, 1 = black). Text is drawn with the format's font
 * size (12, 18, 24 dots for 0, 1, 2; 10-12 bold), wrapped at the paper width and split at '\n',
 * each line followed by the line spacing; both are placed by the align (0 left, 1 center, 2
 * right). ONETIME is the number of rows sent to the SP in one package.
 */
public class DataCollecter {
    public static int ONETIME = 32;

    private static final int WIDTH = 384;
    private static final int[] TEXT_SIZES = {12, 18, 24};
    private static Typeface[] typefaces;

    /** The font types of PrintParams: 0 sans, 1 monospace, 2 serif. */
    public static synchronized void init() {
        typefaces = new Typeface[]{Typeface.SANS_SERIF, Typeface.MONOSPACE, Typeface.SERIF};
    }

    private static synchronized Typeface typeface(int fontType) {
        if (typefaces == null) {
            init();
        }
        return typefaces[fontType >= 0 && fontType < typefaces.length ? fontType : 0];
    }

    public static byte[] getTextPrintData(String text, PrintParams params) {
        int format = params.getFormat();
        boolean bold = format >= 10;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZES[Math.min(Math.max(format % 10, 0), 2)]);
        paint.setTypeface(Typeface.create(typeface(params.getFontType()), bold ? Typeface.BOLD : Typeface.NORMAL));

        List<String> lines = new ArrayList<>();
        String[] parts = text.split("\n", -1);
        // A final '\n' ends the last line instead of adding an empty one.
        int count = text.endsWith("\n") ? parts.length - 1 : parts.length;
        for (int i = 0; i < count; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                lines.add("");
            }
            while (!part.isEmpty()) {
                int n = Math.max(1, paint.breakText(part, true, WIDTH, null));
                lines.add(part.substring(0, n));
                part = part.substring(n);
            }
        }
        if (lines.isEmpty()) {
            return new byte[0];
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int step = fm.descent - fm.ascent + Math.max(0, params.getLinespace());
        Bitmap page = Bitmap.createBitmap(WIDTH, step * lines.size(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            canvas.drawText(line, x(params.getAlign(), paint.measureText(line)), i * step - fm.ascent, paint);
        }
        return SaveBitmap.bitmapToByteArray(page, false);
    }

    /** A bitmap wider than the paper is scaled down to it, keeping its proportions. */
    public static byte[] getBmpPrintData(Bitmap bitmap, PrintParams params) {
        Bitmap src = bitmap;
        if (src.getWidth() > WIDTH) {
            src = Bitmap.createScaledBitmap(src, WIDTH, Math.max(1, src.getHeight() * WIDTH / src.getWidth()), true);
        }
        Bitmap page = Bitmap.createBitmap(WIDTH, src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, x(params.getAlign(), src.getWidth()), 0, null);
        return SaveBitmap.bitmapToByteArray(page, false);
    }

    private static float x(int align, float width) {
        switch (align) {
            case 1:
                return (WIDTH - width) / 2;
            case 2:
                return WIDTH - width;
            default:
                return 0;
        }
    }
}
