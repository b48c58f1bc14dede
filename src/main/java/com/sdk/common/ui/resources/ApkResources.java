/*
 * Builds an Android Resources object backed by a separate APK file, which concrete subclasses
 * cache and clear. loadResources makes a fresh AssetManager pointed at the APK path and pairs it
 * with the host context's display metrics and configuration. Subclasses decide when to call it.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sdk.common.ui.ResourceLoader;

import java.lang.reflect.Method;

abstract class ApkResources {

    /**
     * Kept both for its own resources and for resolving the APK path; it is never reassigned after
     * construction.
     */
    private Context context;
    private String apkName;

    public ApkResources(Context context, String apkName) {
        this.context = context;
        this.apkName = apkName;
    }

    // AssetManager's constructor and addAssetPath are hidden APIs, so they are reached via reflection
    private AssetManager createAssetManager() {
        AssetManager manager = null;

        try {
            // addAssetPath is looked up on the runtime class and given the resolved APK path.
            manager = AssetManager.class.newInstance();
            Class[] params = new Class[1];
            params[0] = String.class;
            Method addAssetPath = manager.getClass().getMethod("addAssetPath", params);
            addAssetPath.invoke(manager, getApkPath());
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure is rethrown with its original cause.
            throw new IllegalStateException("Unable to create AssetManager for " + getApkPath(), e);
        }
        return manager;
    }

    public abstract Resources getResources();

    public abstract void clearCache();

    protected final Context getContext() {
        return context;
    }

    protected final String getApkPath() {
        // Path resolution is handed to ResourceLoader.getConfFilePath with the APK name given at
        // construction.
        return ResourceLoader.getConfFilePath(context, apkName);
    }

    protected Resources loadResources() {
        // Reusing the host's metrics and configuration makes density and locale qualifiers resolve
        // the same way they do for the host app.
        Resources superRes = context.getResources();
        return new Resources(createAssetManager(),
                superRes.getDisplayMetrics(),
                superRes.getConfiguration());
    }
}
