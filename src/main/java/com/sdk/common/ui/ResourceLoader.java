/*
 * Static helpers that resolve layout and drawable resources by name within a given package and
 * Resources object, and that build paths under the app's conffiles directory. An unknown name or a
 * null name yields null instead of an exception.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

/**
 * Helper class that loads layout and drawable resources.
 *
 */

public class ResourceLoader {

    /**
     * Builds <filesDir>/conffiles/<fileName>, so "a.xml" becomes <filesDir>/conffiles/a.xml.
     * Nothing here creates or checks the directory.
     */
    public static String getConfFilePath(Context context, String fileName) {
        File filesDir = context.getFilesDir();
        File confDir = new File(filesDir, "conffiles");
        return new File(confDir, fileName).getAbsolutePath();
    }

    public static View inflateLayout(Resources resources,
                                     String itemLayoutName,
                                     String pkgResource,
                                     Context context) {
        if (null == itemLayoutName)
            return null;

        int itemLayoutResourceId = -1;
        XmlResourceParser itemLayoutParser = null;

        itemLayoutResourceId = resources.getIdentifier(itemLayoutName, "layout", pkgResource);
        // getIdentifier returns 0 for an unknown name, so only positive ids are loaded.
        if (itemLayoutResourceId > 0) {
            itemLayoutParser = resources.getLayout(itemLayoutResourceId);
            try {
                LayoutInflater layoutTemp;
                layoutTemp = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (null != layoutTemp) {
                    // Passing a null root means the inflated view gets no layout params from a
                    // parent.
                    return layoutTemp.inflate(itemLayoutParser, null);
                }
            } finally {
                // Runs in finally, so the parser is closed whether inflation succeeds, throws, or
                // the inflater service is unavailable.
                itemLayoutParser.close();
            }
        }
        return null;
    }

    public static Drawable loadDrawable(Resources resources,
                                        String drawableName,
                                        String pkgResource) {
        if (null == drawableName)
            return null;

        int drawableResourceId = -1;
        Drawable drawableContent = null;

        // Same positive-id test as in inflateLayout; an unknown name leaves the result null.
        if ((drawableResourceId = resources.getIdentifier(drawableName, "drawable", pkgResource)) > 0) {
            drawableContent = resources.getDrawable(drawableResourceId);
        }

        return drawableContent;
    }
}
