/*
 * Pairs a bitmap with a position in a line of type BITMAP. That type is fixed by the no-arg
 * constructor, which the two-argument one chains to.
 */
package com.tormerix.models;

import android.graphics.Bitmap;

/**
 * A bitmap line.
 */
public class BitmapPrintLine extends PrintLine {
    private Bitmap bitmap;

    public BitmapPrintLine() {
        super(BITMAP);
    }

    public BitmapPrintLine(Bitmap bitmap, int position) {
        this();
        this.bitmap = bitmap;
        setPosition(position);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
