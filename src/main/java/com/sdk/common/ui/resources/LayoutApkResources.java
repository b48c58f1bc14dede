/*
 * Lazily loads the Resources for the "layouts.apk" file and caches them until clearCache is
 * called.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

class LayoutApkResources extends ApkResources {

    /**
     * Static, so every instance shares one cache; the first getResources call fills it using that
     * instance's context.
     */
    private static Resources cachedResources;

    public LayoutApkResources(Context context) {
        super(context, "layouts.apk");
    }

    @Override
    public Resources getResources() {
        if (cachedResources == null) {
            cachedResources = loadResources();
            Log.d("ApkResources", "Layout APK. Resources loaded");
        }
        return cachedResources;
    }

    @Override
    public void clearCache() {
        // The next getResources call rebuilds the Resources from the APK.
        cachedResources = null;
        Log.d("ApkResources", "Layout APK. Resources cleared");
    }
}
