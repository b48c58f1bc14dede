/*
 * Copies files from an assets folder into a folder under the app's files directory, one file at a
 * time. Files already present are skipped and never overwritten. The first failed copy stops the
 * run.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    public static boolean copyCertAssets(Context context) {
        // Returns the copy result, whereas copyConfAssets below discards it.
        return copyAssetDirectory(context, "cert", FilesUtils.rklFilesDir);
    }

    public static void copyConfAssets(Context context) {
        copyAssetDirectory(context, "conffiles", FilesUtils.confFilesDir);
    }

    /**
     * Returns false if the asset folder cannot be listed, the target folder cannot be created, or
     * any file fails to copy; files copied before a failure stay in place.
     */
    private static boolean copyAssetDirectory(final Context context, String assetsPath, String filesDirectory) {
        AssetManager assets = context.getAssets();
        String[] files = null;
        try {
            files = assets.list(assetsPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        File directory = new File(context.getFilesDir(), filesDirectory);
        if (!directory.exists()) {
            // mkdir creates only one level, which is enough here because filesDirectory names a
            // direct child of the files directory.
            boolean result = directory.mkdir();
            if (!result) {
                return false;
            }
        }

        for (String fileName : files) {
            InputStream in = null;
            OutputStream out = null;

            File outFile = new File(directory, fileName);
            // An existing file is kept as is, even if it is partial or outdated.
            if (outFile.exists()) {
                continue;
            }

            boolean result = true;
            try {
                in = assets.open(assetsPath + "/" + fileName);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                out.flush();

            } catch (IOException e) {
                e.printStackTrace();
                result = false;

            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Deleting the partial output stops the next run from skipping it as already present.
            if (!result) {
                outFile.delete();
                return false;
            }
        }
        return true;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // The loop ends when read returns -1, so a zero-length asset produces an empty file.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
