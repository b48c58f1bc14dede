package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerix.log.LogUtil;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;

import java.io.File;

/**
 * Layout typesetting: the print lines stacked in a view one paper width (384 dots) wide, text in
 * its size (dots), bold/italic and font, bitmaps as they are (scaled down to the paper when
 * wider), each placed left, center or right; lines apart by the line spacing, the bottom space
 * below the last. viewToBitmap renders the view on white.
 */
public class PrinterLayout extends LinearLayout {
    public static final int WIDTH = 384;

    public interface ViewToBitmapListener {
        void success(Bitmap bitmap);

        void failure();
    }

    private Typeface typeface = Typeface.DEFAULT;
    private int lineSpace = 0;
    private int bottomSpace = 0;

    public PrinterLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** A font file; a path that holds no font keeps the current one. */
    public void setFontPath(String path) {
        try {
            if (path != null && new File(path).isFile()) {
                typeface = Typeface.createFromFile(path);
                return;
            }
        } catch (RuntimeException e) {
            LogUtil.se(PrinterLayout.class, e);
        }
        LogUtil.se(PrinterLayout.class, "no font at " + path);
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public void setBottomSpace(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    public void addText(TextPrintLine line) {
        TextView view = new TextView(getContext());
        view.setText(line.getContent());
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, line.getSize());
        int style = (line.isBold() ? Typeface.BOLD : 0) | (line.isItalic() ? Typeface.ITALIC : 0);
        view.setTypeface(Typeface.create(typeface, style));
        view.setPadding(0, 0, 0, 0);
        view.setGravity(gravity(line));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addBitmap(BitmapPrintLine line) {
        Bitmap bitmap = line.getBitmap();
        if (bitmap.getWidth() > WIDTH) {
            bitmap = Bitmap.createScaledBitmap(bitmap, WIDTH,
                    Math.max(1, bitmap.getHeight() * WIDTH / bitmap.getWidth()), true);
        }
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(bitmap);
        LayoutParams params = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        params.gravity = gravity(line);
        addView(view, params);
    }

    private static int gravity(PrintLine line) {
        switch (line.getPosition()) {
            case PrintLine.CENTER:
                return Gravity.CENTER_HORIZONTAL;
            case PrintLine.RIGHT:
                return Gravity.RIGHT;
            default:
                return Gravity.LEFT;
        }
    }

    /** The lines rendered on white, 384 dots wide; null when there is nothing to print. */
    public Bitmap viewToBitmap() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ((LayoutParams) child.getLayoutParams()).topMargin = i == 0 ? 0 : lineSpace;
        }
        setPadding(0, 0, 0, bottomSpace);
        measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = getMeasuredHeight();
        if (getChildCount() == 0 || height <= 0) {
            return null;
        }
        layout(0, 0, WIDTH, height);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    public void viewToBitmap(ViewToBitmapListener listener) {
        Bitmap bitmap;
        try {
            bitmap = viewToBitmap();
        } catch (RuntimeException e) {
            LogUtil.se(PrinterLayout.class, e);
            listener.failure();
            return;
        }
        listener.success(bitmap);
    }
}
