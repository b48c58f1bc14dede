package com.tormerix.printService;

/**
 * Settings of JSON typesetting for one item: format (font size 0 small, 1 medium, 2 large; 10, 11,
 * 12 the same in bold), align (0 left, 1 center, 2 right), line spacing in dot rows and font type
 * (0 sans, 1 monospace, 2 serif).
 */
public class PrintParams {
    private int format;
    private int align;
    private int linespace;
    private int fontType = 0;

    public PrintParams(int format, int align, int linespace) {
        this.format = format;
        this.align = align;
        this.linespace = linespace;
    }

    public PrintParams DeepClone() {
        PrintParams copy = new PrintParams(format, align, linespace);
        copy.fontType = fontType;
        return copy;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getLinespace() {
        return linespace;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    public int getFontType() {
        return fontType;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }
}
