/*
 * Parses a JSON print job into AIDLPrintModel entries and queues them on PrintService. The
 * constructor reads the "spos" array in order, giving each entry its index, and keeps the caller's
 * bitmaps. AddToPrintService clears PrintService's cache, then handles each entry with a clone of
 * the given PrintParams whose align comes from the entry's position. Text is queued with a format
 * derived from size and bold, a bitmap is taken from the bitmaps array in order, and a barcode or
 * QR code is an image decoded from the file path in the content.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.models.AIDLPrintModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON print job ("spos" entries, see AIDLPrintModel) for JSON typesetting: AddToPrintService
 * starts a new job on PrintService and queues each entry with the given settings, its size and
 * bold turned into the format and its position into the align.
 */
public class PrintJsonFactory {
    private final List<AIDLPrintModel> entries = new ArrayList<>();
    /**
     * Consumed in order by bitmap entries; the array may be null, in which case bitmap entries
     * print nothing.
     */
    private final Bitmap[] bitmaps;

    public PrintJsonFactory(String json, Bitmap[] bitmaps) throws JSONException {
        JSONArray spos = new JSONObject(json).getJSONArray("spos");
        for (int i = 0; i < spos.length(); i++) {
            entries.add(new AIDLPrintModel(spos.getJSONObject(i), i));
        }
        this.bitmaps = bitmaps;
    }

    public void AddToPrintService(PrintParams printParams) {
        PrintService service = PrintService.getInstance();
        service.cleanCache();
        int bitmapIndex = 0;
        for (AIDLPrintModel entry : entries) {
            // Each entry gets its own clone, so the align and format set below do not leak into
            // the caller's params or into later entries.
            PrintParams params = printParams.DeepClone();
            switch (entry.getPosition()) {
                case AIDLPrintModel.POSITION_CENTER:
                    params.setAlign(1);
                    break;
                case AIDLPrintModel.POSITION_RIGHT:
                    params.setAlign(2);
                    break;
                default:
                    params.setAlign(0);
                    break;
            }
            switch (entry.getContentType()) {
                case AIDLPrintModel.TYPE_TEXT:
                    // Size maps to format as 24 and up gives 2, 18 to 23 gives 1, and anything
                    // smaller gives 0; bold adds 10, e.g. size 20 bold gives 11.
                    int format = entry.getSize() >= 24 ? 2 : entry.getSize() >= 18 ? 1 : 0;
                    params.setFormat(entry.getBold() ? format + 10 : format);
                    service.addTextToCurCache(entry.getContent(), params);
                    break;
                case AIDLPrintModel.TYPE_BITMAP:
                    // The index advances even when the slot holds null, so a null bitmap skips
                    // only its own entry and later bitmaps stay matched to later entries.
                    if (bitmaps != null && bitmapIndex < bitmaps.length && bitmaps[bitmapIndex++] != null) {
                        service.addBmpToCurCache(bitmaps[bitmapIndex - 1], params);
                    }
                    break;
                case AIDLPrintModel.TYPE_BARCODE:
                case AIDLPrintModel.TYPE_QRCODE:
                    // decodeFile returns null for a missing or undecodable file, and such an entry
                    // is skipped.
                    Bitmap code = BitmapFactory.decodeFile(entry.getContent());
                    if (code != null) {
                        service.addBmpToCurCache(code, params);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
