/*
 * Singleton that reads key=value lines from three language files in the conffiles folder into
 * concurrent maps and looks strings up by key. A missing key returns the key itself, and a null
 * key returns an empty string. load(Context) must run before any lookup can return a translation;
 * until then every get returns its key.
 */
package com.sdk.common;

import android.content.Context;

import com.sdk.common.utils.FilesUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Translator {
    private static final Translator ourInstance = new Translator();

    public enum Language {
        ENG, CH, DEFAULT
    }

    private final ConcurrentHashMap<String, String> engDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> chinaDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> defaultDictionary = new ConcurrentHashMap<>();

    private static final String DEFAULT_TRANSLATE_FILE = "DEF.LNG";
    private static final String CH_TRANSLATE_FILE = "CH.LNG";
    private static final String ENG_TRANSLATE_FILE = "EN.LNG";

    private Translator() {
    }

    public static Translator getInstance() {
        return ourInstance;
    }

    private void load(Context context, String file, Map<String, String> dictionary) {

        FileReader fileReader;
        // When no reader comes back, the dictionary is left empty, so lookups in it fall back to
        // the key.
        if ((fileReader = FilesUtils.getFileReader(context, "conffiles", file)) == null) {
            return;
        }
        BufferedReader br = new BufferedReader(fileReader);

        try {
            String line;
            while ((line = br.readLine()) != null) {
                lineToDictionary(dictionary, line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException ignore) {
            }
            try {
                fileReader.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void lineToDictionary(Map<String, String> dictionary, String line) {

        if (line == null || dictionary == null) {
            return;
        }

        // The limit of 2 splits only at the first '=', so values may contain '='. For example,
        // "A=b=c" gives key "A" and value "b=c". Lines without '=' are skipped.
        String[] chunks = line.split("=", 2);
        if (chunks.length == 2) {
            String key = chunks[0];
            String value = chunks[1];

            if (key != null && value != null) {
                // Backslash-n and backslash-t written literally in the file become real newline
                // and tab characters.
                dictionary.put(key, value.replace("\\n", "\n").replace("\\t", "\t"));
            }
        }
    }

    /**
     * All three maps are cleared first, so a reload drops keys that were removed from the files.
     * Lookups made during the reload may briefly return bare keys.
     */
    public void load(Context context) {
        engDictionary.clear();
        chinaDictionary.clear();
        defaultDictionary.clear();

        load(context, ENG_TRANSLATE_FILE, engDictionary);
        load(context, CH_TRANSLATE_FILE, chinaDictionary);
        load(context, DEFAULT_TRANSLATE_FILE, defaultDictionary);
    }

    /**
     * Consults only the default dictionary; MessageExecutor uses it to fetch the "ERROR" template.
     */
    public String get(String key) {
        if (key == null) return "";

        if (defaultDictionary.containsKey(key)) {
            return defaultDictionary.get(key);
        }

        return key;
    }

    public String get(String key, Language language) {
        if (key == null || language == null) {
            return "";
        }

        Map<String, String> dictionary = null;

        switch (language) {
            case DEFAULT: {
                return get(key);
            }
            case ENG: {
                dictionary = engDictionary;
                break;
            }
            case CH: {
                dictionary = chinaDictionary;
                break;
            }
        }

        if (dictionary == null || !dictionary.containsKey(key)) {
            return key;
        }

        return dictionary.get(key);
    }

}
