/*
 * Converts objects to and from JSON with a Gson that includes only fields marked @Expose; both
 * helpers return null instead of throwing when Gson fails.
 */
package com.sdk.common.utils.json;

import com.google.gson.GsonBuilder;

public class JsonUtils {
    public static <T> String toJson3(T src) {
        String result = null;
        try {
            result = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create().toJson(src);
        } catch (Exception e) {
            // return null on failure
        }
        return result;
    }

    public static <T> T fromJson2(String src, Class<T> cls) {
        T result = null;
        try {
            result = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create().fromJson(src, cls);
        } catch (Exception e) {
            // return null on failure
        }
        return result;
    }
}
