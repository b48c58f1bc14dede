package com.tormerix.models;

/**
 * One line of a print job for PrinterBinder.addPrintLine: a text (type 0, TextPrintLine) or a
 * bitmap (type 1, BitmapPrintLine), placed left (0), center (1) or right (2).
 */
public class PrintLine {
    public static final int TEXT = 0;
    public static final int BITMAP = 1;

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    private final int type;
    private int position = LEFT;

    protected PrintLine(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
