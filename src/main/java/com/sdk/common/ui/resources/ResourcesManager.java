/*
 * Process-wide entry point that holds one layout and one drawable APK resources object and hands
 * out their Resources by type. The single instance is created on the first getInstance call.
 * clearCache drops both cached Resources, so the next lookup reloads them from the APKs.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourcesManager {

    public enum ResourceType {
        LAYOUT,
        DRAWABLE,
    }

    private static final Object LOCK = new Object();

    /**
     * Volatile, so a thread that sees a non-null instance also sees its fields fully set.
     */
    private static volatile ResourcesManager instance;

    private ApkResources layoutResources;
    private ApkResources drawableResources;

    private ResourcesManager(Context context) {
        this.layoutResources = new LayoutApkResources(context);
        this.drawableResources = new DrawableApkResources(context);
    }

    /**
     * Double-checked locking: the context passed on the first call is the one kept, and contexts
     * passed on later calls are ignored.
     */
    public static ResourcesManager getInstance(Context context) {
        ResourcesManager localInstance = instance;
        if (localInstance == null) {
            synchronized (LOCK) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ResourcesManager(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Both caches are static, so clearing them here affects every instance of these classes.
     */
    public void clearCache() {
        layoutResources.clearCache();
        drawableResources.clearCache();
    }

    public Resources getResources(ResourceType type) {
        ApkResources apkResources = getApkResources(type);
        return apkResources == null
                ? null : apkResources.getResources();
    }

    public ApkResources getApkResources(ResourceType type) {
        switch (type) {
            case LAYOUT:
                return layoutResources;

            case DRAWABLE:
                return drawableResources;

            // No current enum value reaches this branch; it is the null result that getResources
            // checks for.
            default:
                return null;
        }
    }
}
