/*
 * Process-wide singleton that caches typefaces, drawables and bitmaps in three concurrent maps
 * keyed by a path string. Each kind has its own has/put/get methods, and clear empties all three
 * maps.
 */
package com.sdk.common.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache de recursos (Typefaces, Drawables, Bitmaps) para el framework
 *
 */

public class ResourceCache {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ResourceCache instance = new ResourceCache();
    private ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();
    private ConcurrentHashMap<String, Drawable> drawables = new ConcurrentHashMap<String, Drawable>();
    private ConcurrentHashMap<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();

    public static ResourceCache getInstance() {
        return instance;
    }

    private ResourceCache() {
    }

    /**
     * A null path throws NullPointerException, because ConcurrentHashMap accepts no null keys.
     */
    public boolean hasTypeface(String fontPath) {
        return typefaces.containsKey(fontPath);
    }

    public void putTypeface(String fontPath, Typeface font) {
        // ConcurrentHashMap rejects null values, so a null font is skipped here instead of
        // throwing.
        if (null != font)
            typefaces.put(fontPath, font);
    }

    public Typeface getTypeface(String fontPath) {
        return typefaces.get(fontPath);
    }

    public boolean hasDrawable(String drawablePath) {
        return drawables.containsKey(drawablePath);
    }

    public void putDrawable(String drawablePath, Drawable img) {
        if (null != img)
            drawables.put(drawablePath, img);
    }

    public Bitmap getBitmap(String drawablePath) {
        // Unlike getDrawable, this returns the cached Bitmap object itself, so every caller shares
        // the same instance.
        return bitmaps.get(drawablePath);
    }

    public boolean hasBitmap(String drawablePath) {
        return bitmaps.containsKey(drawablePath);
    }

    public void putBitmap(String drawablePath, Bitmap bmp) {
        if (null != bmp)
            bitmaps.put(drawablePath, bmp);
    }

    /**
     * Each call gets its own drawable made from the cached one's constant state, so views using
     * the same resource share no bounds, state or callback.
     */
    public Drawable getDrawable(String drawablePath) {
        Drawable drawable = drawables.get(drawablePath);
        return drawable != null && drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable() : drawable;
    }

    /**
     * Each map is cleared separately, so a concurrent reader may briefly find some maps empty
     * while others still hold entries.
     */
    public void clear() {
        typefaces.clear();
        drawables.clear();
        bitmaps.clear();
    }
}
