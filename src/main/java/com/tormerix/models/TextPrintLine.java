/*
 * Describes a text line of type TEXT with mutable content, size and style. Every constructor
 * chains to the no-arg one, so the type is always TEXT.
 */
package com.tormerix.models;

/**
 * A text line: its content, font size (24 unless set), bold and italic.
 */
public class TextPrintLine extends PrintLine {
    private String content;
    /**
     * The size stays 24 unless the three-argument constructor or setSize changes it. A bare new
     * TextPrintLine() also has null content and both styles off.
     */
    private int size = 24;
    private boolean bold;
    private boolean italic;

    public TextPrintLine() {
        super(TEXT);
    }

    public TextPrintLine(String content) {
        this();
        this.content = content;
    }

    public TextPrintLine(String content, int position, int size) {
        this(content);
        setPosition(position);
        this.size = size;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
