package com.tormerix.models;

import org.json.JSONObject;

/**
 * One entry of the "spos" array of a JSON print job:
 * {"content-type": "txt" | "jpg" | "one-dimension" | "two-dimension", "content": text or image
 * path, "size": font size (text) or image width, "height": image height, "position": "left" |
 * "center" | "right", "bold": bool, "italic": bool}. A "jpg" entry takes the next bitmap handed
 * with the job.
 */
public class AIDLPrintModel {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_BITMAP = 2;
    public static final int TYPE_BARCODE = 3;
    public static final int TYPE_QRCODE = 4;

    public static final int POSITION_LEFT = 5;
    public static final int POSITION_CENTER = 6;
    public static final int POSITION_RIGHT = 7;

    /** Place of the entry in the job's array. */
    private final int index;
    private final int contentType;
    private final String content;
    private final int size;
    private final int height;
    private final int position;
    private final boolean bold;
    private final boolean italic;

    public AIDLPrintModel(JSONObject entry, int index) {
        this.index = index;
        String type = entry.optString("content-type", "txt");
        if ("jpg".equals(type)) {
            contentType = TYPE_BITMAP;
        } else if ("one-dimension".equals(type)) {
            contentType = TYPE_BARCODE;
        } else if ("two-dimension".equals(type)) {
            contentType = TYPE_QRCODE;
        } else if ("txt".equals(type)) {
            contentType = TYPE_TEXT;
        } else {
            contentType = 0;
        }
        content = entry.optString("content", "");
        size = entry.optInt("size", 24);
        height = entry.optInt("height", 0);
        String pos = entry.optString("position", "left");
        if ("center".equals(pos)) {
            position = POSITION_CENTER;
        } else if ("right".equals(pos)) {
            position = POSITION_RIGHT;
        } else {
            position = POSITION_LEFT;
        }
        bold = entry.optBoolean("bold", false);
        italic = entry.optBoolean("italic", false);
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public int getSize() {
        return size;
    }

    public int getHeight() {
        return height;
    }

    public int getPosition() {
        return position;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getItalic() {
        return italic;
    }
}
