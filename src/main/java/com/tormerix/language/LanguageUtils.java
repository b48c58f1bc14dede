/*
 * Holds one locale, starting as the JVM default. init replaces it with the first locale of the
 * given context's configuration. A null context or an empty locale list keeps the previous value.
 */
package com.tormerix.language;

import android.content.Context;

import java.util.Locale;

/**
 * Language of the device services' messages: the one the host app's configuration names.
 */
public class LanguageUtils {
    private static LanguageUtils instance;
    private Locale locale = Locale.getDefault();

    public static synchronized LanguageUtils getInstanse() {
        if (instance == null) {
            instance = new LanguageUtils();
        }
        return instance;
    }

    public void init(Context context) {
        if (context != null && !context.getResources().getConfiguration().getLocales().isEmpty()) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
    }
}
