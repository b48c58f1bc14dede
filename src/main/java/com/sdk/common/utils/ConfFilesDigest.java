/*
 * Computes a checksum over the conf files named in a list file kept in the conf files directory,
 * optionally dropping names found in an exclude list. Each computeChecksum call reloads the list,
 * hashes each named file with SHA-1 and adds the digests byte by byte into a 20-byte result. The
 * inner FileList can also save the list back, so a caller can fill it, verify it and later
 * checksum against the same names.
 */
package com.sdk.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConfFilesDigest {

    private static final String FILE_LIST_NAME = "filelist.txt";
    private static final String EXCLUDE_FILE_NAME = "exclude.txt";
    /**
     * Each computeChecksum call reloads this from filelist.txt, which replaces any entries added
     * in memory.
     */
    private FileList fileList = new FileList(FILE_LIST_NAME);

    /**
     * Exclusion happens in memory only; filelist.txt on disk keeps the excluded names until save
     * is called.
     */
    private void loadFileLists(Context context, boolean exlude) {
        fileList.load(context);
        if (exlude) {
            FileList excludeList = new FileList(EXCLUDE_FILE_NAME);
            excludeList.load(context);
            fileList.removeAll(excludeList);
        }
    }

    /**
     * Returns null when the algorithm is unknown or the file does not exist. If reading fails
     * midway, the digest of the bytes read so far is still returned.
     */
    public static byte[] digestFile(Context context, String fileName, String algorithm) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        File file = FilesUtils.getFile(context, FilesUtils.confFilesDir, fileName);
        if (file != null) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                byte[] dataBytes = new byte[8192];
                int nread = 0;
                // The loop runs until read reports -1, and a zero-count read adds nothing.
                while (nread != -1) {
                    nread = is.read(dataBytes);
                    if (nread > 0) {
                        digest.update(dataBytes, 0, nread);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            byte[] mdbytes = digest.digest();
            return mdbytes;
        }
        return null;
    }

    public FileList getFileList() {
        return fileList;
    }

    // Byte-wise sum of the SHA-1 digests of all listed files
    public byte[] computeChecksum(Context context, boolean exclude) {
        // 20 matches the SHA-1 digest length, so every digest byte has a slot.
        final int checksumLength = 20;
        byte[] checksum = new byte[checksumLength];
        // A missing list file leaves the list empty, and the result is then 20 zero bytes.
        loadFileLists(context, exclude);

        String fileName = fileList.startIteration();
        // nextEntry returns an empty string once the entries run out, which ends the loop.
        while (fileName != null && fileName.length() > 0) {
            byte[] digest = digestFile(context, fileName, "SHA-1");
            // A listed file that is missing contributes nothing instead of failing the checksum.
            if (digest != null) {
                for (int i = 0; i < checksumLength; i++) {
                    // Byte addition wraps, so 0x7F + 0x01 gives 0x80, which is -128. Because
                    // addition does not depend on order, the set's iteration order does not change
                    // the result.
                    checksum[i] += digest[i];
                }
            }
            fileName = fileList.nextEntry();
        }

        return checksum;
    }


    /**
     * An inner class, so it is created through a ConfFilesDigest instance. entries is a set, so
     * duplicate lines collapse and line order is not kept.
     */
    public class FileList {
        private String fileName;
        private Set<String> entries = new HashSet<>();
        /**
         * A shared cursor: startIteration resets it, and nextEntry must not be called before
         * startIteration.
         */
        private Iterator iterator;

        FileList(String fileName) {
            this.fileName = fileName;
        }

        public boolean contains(String fileName) {
            return entries.contains(fileName);
        }

        public void add(String fileName) {
            entries.add(fileName);
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }

        String startIteration() {
            iterator = entries.iterator();
            return nextEntry();
        }

        String nextEntry() {
            // End of iteration is signalled by an empty string rather than null.
            String result = "";
            if (iterator.hasNext()) {
                result = (String) iterator.next();
            }
            return result;
        }

        public boolean save(Context context) {
            // With append false the file is truncated, so the saved list replaces the previous
            // one. Each entry is written with CRLF, which readLine strips again on load.
            FileWriter writer = FilesUtils.getFileWriter(context, FilesUtils.confFilesDir, fileName, false);
            if (writer == null) {
                return false;
            }

            try {
                for (String fileName : entries) {
                    writer.append(fileName);
                    writer.append("\r\n");
                }
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                return false;
            }
            return true;
        }

        /**
         * Makes this list the conf files' list: saves it, then checks that every listed file is
         * present. False when the save fails or a listed file is missing.
         */
        public boolean verify(Context context) {
            if (!save(context)) {
                return false;
            }
            for (String name : entries) {
                if (FilesUtils.getFile(context, FilesUtils.confFilesDir, name) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Entries are cleared first, so a missing or unreadable file leaves the list empty and
         * returns false.
         */
        public boolean load(Context context) {
            entries.clear();
            FileReader fileReader = FilesUtils.getFileReader(context, FilesUtils.confFilesDir, fileName);
            if (fileReader == null) {
                return false;

            } else {
                BufferedReader reader = new BufferedReader(fileReader);
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        entries.add(line);
                    }
                    reader.close();
                    fileReader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                    return false;
                }
            }
            return true;
        }

        /**
         * Uses the other list's cursor, so it resets any iteration in progress on excludeList.
         */
        void removeAll(FileList excludeList) {
            String fileName = excludeList.startIteration();
            while (fileName != null && !fileName.isEmpty()) {
                entries.remove(fileName);
                fileName = excludeList.nextEntry();
            }
        }
    }
}
