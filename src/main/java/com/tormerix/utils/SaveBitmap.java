package com.tormerix.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.tormerix.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps for the printer: saveBmp writes a 24-bit BMP file into
 * /sdcard/com.android.cuppos_aidl/sign/sign/ (the external storage), where PrinterBinder hands
 * its path to the printer; bitmapToByteArray gives the dot rows of a bitmap.
 */
public class SaveBitmap {
    private static final String FOLDER = "com.android.cuppos_aidl/sign/sign";

    public SaveBitmap() {
    }

    public static void saveBmp(Bitmap bitmap, String name) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowSize = (w * 3 + 3) / 4 * 4;
        int imageSize = rowSize * h;
        byte[] file = new byte[54 + imageSize];
        file[0] = 'B';
        file[1] = 'M';
        putInt(file, 2, file.length);
        putInt(file, 10, 54);
        putInt(file, 14, 40);
        putInt(file, 18, w);
        putInt(file, 22, h);
        file[26] = 1;
        file[28] = 24;
        putInt(file, 34, imageSize);
        int[] px = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(px, 0, w, 0, y, w, 1);
            // Rows are stored bottom-up, each pixel as blue, green, red.
            int at = 54 + (h - 1 - y) * rowSize;
            for (int x = 0; x < w; x++) {
                int c = flatten(px[x]);
                file[at++] = (byte) c;
                file[at++] = (byte) (c >> 8);
                file[at++] = (byte) (c >> 16);
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(file);
        } catch (IOException e) {
            LogUtil.se(SaveBitmap.class, e);
        }
    }

    /**
     * Dot rows of the bitmap: (width + 7) / 8 bytes a row, one bit a pixel, most significant
     * first; a dark pixel is a dot (1), or with reverse a light one.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean reverse) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        byte[] out = new byte[rowBytes * h];
        int[] px = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(px, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = flatten(px[x]);
                int luma = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if ((luma < 128) != reverse) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >>> (x % 8));
                }
            }
        }
        return out;
    }

    /** The pixel over white paper. */
    private static int flatten(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = ((argb >> 16) & 0xFF) * a / 255 + 255 - a;
        int g = ((argb >> 8) & 0xFF) * a / 255 + 255 - a;
        int b = (argb & 0xFF) * a / 255 + 255 - a;
        return (r << 16) | (g << 8) | b;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
