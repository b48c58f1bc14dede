package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Key store of the PIN pad service in the app's private storage: keys by (index, type) (type 1
 * TLK, 2 TMK, 3 TPK, 4 TAK, 6 TDK, 16 SN key, 17/18 RSA public/private, 19 certificate), the
 * owner packages of each key, and the records handed to the key backup uploader. Keys are kept
 * as the strings given (byte keys as hex) so the PIN pad can re-inject them.
 */
public class KeyTools {
    private static final String DIR = "pinpadService";
    private static final String KEY_FILE = "keys.properties";
    private static final String UPLOAD_FILE = "upload.properties";

    private static File dir() throws IOException {
        Context context = GlobalTransData.getInstance().mContext;
        if (context == null) {
            throw new IOException("GlobalTransData is not initialised with a context");
        }
        return new File(context.getFilesDir(), DIR);
    }

    private static Properties load(String name) {
        Properties p = new Properties();
        try {
            File f = new File(dir(), name);
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p;
    }

    private static boolean store(String name, Properties p) {
        try {
            File d = dir();
            if (!d.exists() && !d.mkdirs()) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(new File(d, name))) {
                p.store(out, null);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String id(int index, int type) {
        return type + "." + index;
    }

    /** Creates the key file when it does not exist yet. */
    public static synchronized void createEncFile() throws Exception {
        File f = new File(dir(), KEY_FILE);
        if (!f.exists() && !store(KEY_FILE, new Properties())) {
            throw new IOException("cannot create " + f);
        }
    }

    public static synchronized String GetKeyString(int index, int type) {
        return load(KEY_FILE).getProperty("key." + id(index, type));
    }

    public static synchronized byte[] GetKeyBytes(int index, int type) {
        String key = GetKeyString(index, type);
        return key == null ? null : BCDHelper.StrToBCD(key);
    }

    public static synchronized boolean SaveKey(int index, int type, String key) {
        Properties p = load(KEY_FILE);
        p.setProperty("key." + id(index, type), key);
        return store(KEY_FILE, p);
    }

    public static synchronized boolean SaveKey(int index, int type, byte[] key) {
        return SaveKey(index, type, BCDHelper.bcdToString(key, 0, key.length));
    }

    public static synchronized boolean DeleteKey(int index, int type) {
        Properties p = load(KEY_FILE);
        p.remove("key." + id(index, type));
        return store(KEY_FILE, p);
    }

    /** The owner packages of a key, or null when it has none. */
    public static synchronized List<String> GetKeyOwnerStringList(int index, int type) {
        String owners = load(KEY_FILE).getProperty("owner." + id(index, type));
        if (owners == null || owners.isEmpty()) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(owners.split(",")));
    }

    public static synchronized boolean SaveKeyOwner(int index, int type, List<String> owners) {
        Properties p = load(KEY_FILE);
        p.setProperty("owner." + id(index, type), String.join(",", owners));
        return store(KEY_FILE, p);
    }

    /**
     * Records a loaded key for the backup uploader: kind 3 by area, 1 legacy; the key type, area,
     * master key index, the key and its algorithm (1 DES, 2 SM4).
     */
    public static synchronized boolean SaveUploadKeyFile(int kind, int keyType, int area, int mkid, String key, int alg) {
        Properties p = load(UPLOAD_FILE);
        p.setProperty(kind + "." + keyType + "." + area + "." + mkid, alg + ":" + key);
        return store(UPLOAD_FILE, p);
    }

    /** Deletes the key store and the upload records. */
    public static synchronized void deleteAllPersistFiles() throws Exception {
        File d = dir();
        for (String name : new String[]{KEY_FILE, UPLOAD_FILE}) {
            File f = new File(d, name);
            if (f.exists() && !f.delete()) {
                throw new IOException("cannot delete " + f);
            }
        }
    }
}
