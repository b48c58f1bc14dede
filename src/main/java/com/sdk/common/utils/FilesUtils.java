/*
 * Helpers for files under named folders inside the app's private files directory: look up, open
 * for reading or writing, delete, rename, unzip into, size and read. Each call rebuilds the path
 * from context.getFilesDir() plus the folder and name, so no state is kept between calls. Problems
 * are mostly reported as null, false or zero, with IO exceptions caught and logged.
 */
package com.sdk.common.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesUtils {

    public static final String confFilesDir = "conffiles";
    public static final String rklFilesDir = "rkl";

    public static File getFile(Context context, String filesDir, String fileName) {
        File directory = new File(context.getFilesDir(), filesDir);
        File file = new File(directory, fileName);
        // Returns null, not a File, when nothing exists at the path.
        return file.exists() ? file : null;
    }

    public static FileReader getFileReader(Context context, String filesDir, String fileName) {
        File directory = new File(context.getFilesDir(), filesDir);
        File file = new File(directory, fileName);
        if (file.exists()) {
            try {
                return new FileReader(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null both for a missing file and for one that cannot be opened.
        return null;
    }

    public static FileWriter getFileWriter(Context context, String filesDir, String fileName, boolean append) {
        File directory = new File(context.getFilesDir(), filesDir);
        if (!directory.exists()) {
            // The mkdir result is ignored; if the folder is still missing, createNewFile fails and
            // the method returns null.
            directory.mkdir();
        }
        File file = new File(directory, fileName);
        if (!file.exists()) {
            boolean result = false;
            try {
                result = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!result) {
                return null;
            }
        }

        FileWriter writer = null;
        try {
            // With append false, existing content is truncated on open.
            writer = new FileWriter(file, append);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer;
    }

    public static boolean deleteFile(Context context, String filesDirectory, String fileName) {
        File directory = new File(context.getFilesDir(), filesDirectory);
        File file = new File(directory, fileName);
        if (file.exists()) {
            // For a directory, only its direct children are deleted and the directory itself
            // stays. A child that is a non-empty folder fails to delete and returns false, leaving
            // the earlier children removed.
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    boolean result = new File(file, children[i]).delete();
                    if (!result) {
                        return false;
                    }
                }
                return true;
            }
            return file.delete();
        }
        // False both for a missing file and for a failed delete.
        return false;
    }

    public static boolean renameFile(Context context, String filesDir, String oldFileName, String newFileName) {
        File directory = new File(context.getFilesDir(), filesDir);
        File file = new File(directory, oldFileName);
        // A missing source returns false without attempting the rename.
        if (file.exists()) {
            File newFile = new File(directory, newFileName);
            return file.renameTo(newFile);
        }
        return false;
    }

    /**
     * Extracts every entry of the zip into path under the files directory. It returns false on any
     * IO error, including an entry that resolves outside the target, and files written before the
     * error stay.
     */
    public static boolean unzip(Context context, File file, String path) {

        File directory = new File(context.getFilesDir(), path);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        ZipInputStream zipIS = null;

        try {
            zipIS = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

            byte[] buffer = new byte[1024];

            ZipEntry entry;
            while ((entry = zipIS.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entries pass the same path check before mkdirs.
                    File dir = resolveEntry(directory, entryName);
                    dir.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(resolveEntry(directory, entryName));
                try {
                    int count;
                    // read on a ZipInputStream stops at the end of the current entry, so this
                    // copies exactly one entry.
                    while ((count = zipIS.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zipIS.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            try {
                if (zipIS != null) {
                    zipIS.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Canonical paths collapse ".." and links, so an entry like "../x" resolves outside the
     * directory and is rejected. The separator in the prefix test keeps a sibling such as
     * "outdir2" from matching the base "outdir".
     */
    private static File resolveEntry(File directory, String entryName) throws IOException {
        File target = new File(directory, entryName);
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    public static long confFileSize(Context context, String name) {
        File directory = new File(context.getFilesDir(), confFilesDir);
        File file = new File(directory, name);
        if(file.exists()){
            return file.length();
        }
        // Zero for a missing file, the same as for an empty one.
        return 0;
    }

    /**
     * Returns null for a missing file. data is always sized to the whole file, but at most
     * maxLength bytes are read into it and the rest stay zero.
     */
    public static ReadFileBytesResult readBytesFromFile(Context context, String fileName, long maxLength){
        File directory = new File(context.getFilesDir(), confFilesDir);
        File file = new File(directory, fileName);
        if(!file.exists()){
            return null;
        }
        byte data[] = new byte[(int)file.length()];
        try(FileInputStream fileInputStream = new FileInputStream(file); ){
            // A single read call is made; an exception is only logged, and the result is still
            // returned.
            fileInputStream.read(data,0,(int)Math.min(data.length, maxLength));
        }catch(Exception e){
            e.printStackTrace();
        }

        ReadFileBytesResult result = new ReadFileBytesResult();
        result.setData(data);
        long dataLength = data.length;
        // readLength is the smaller of the file length and maxLength, so a 100-byte file with
        // maxLength 40 gives 100 bytes of data and a readLength of 40.
        if(maxLength < dataLength){
            dataLength = maxLength;
        }
        result.setReadLength(dataLength);

        return result;
    }

}
