package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the device services.
 */
public class FileOperate {
    /**
     * Copies the asset assetName to dir/fileName, creating dir when missing.
     */
    public static void copyFileToSD(Context context, String assetName, String dir, String fileName) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
