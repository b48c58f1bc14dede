package com.sdk.common.preferances;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Typed wrappers over a named private preferences file. Every writer uses commit(), which blocks
 * until the write reaches disk. Integer and long lists are stored as "-"-joined strings, and
 * string lists as JSON arrays.
 */
public class PreferenceHelper {

    private static final Object LOCK = new Object();

    private static volatile PreferenceHelper instance;

    /**
     * Double-checked lazy init. The volatile field and the second check under LOCK ensure only one
     * instance is created and that other threads see it fully built.
     */
    public static PreferenceHelper getInstance() {
        PreferenceHelper localRef = instance;
        if (localRef == null) {
            synchronized (LOCK) {
                localRef = instance;
                if (localRef == null) instance = localRef = new PreferenceHelper();
            }
        }
        return localRef;
    }

    /**
     * Giving a "key" and "Context" will return a string value stored in the Shared Preferences
     * of the application
     */
    public String getString(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // null means the key is absent or was stored as null.
        return prefs.getString(key, null);
    }



    /**
     * Puts a given key and a given String value to the preferences
     * @param value will cause "commit"
     */
    public void putString(String key, String value, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Giving a "key" and "Context" will return an int value stored in the Shared Preferences
     * of the application, default value is -1
     */
    public int getInt(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // -1 comes back both for an absent key and for a stored -1. Use getIntOrNull to tell them
        // apart.
        return prefs.getInt(key, -1);
    }

    public Integer getIntOrNull(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // contains() is checked first, so a stored -1 is returned as -1 and only a missing key
        // yields null.
        if (prefs.contains(key)) return Integer.valueOf(prefs.getInt(key, -1));
        return null;
    }

    /**
     * Puts a given key and a given int value to the preferences.
     */
    public void putInt(String key, int value, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Giving a "key" and "Context" will return an long value stored in the Shared Preferences
     * of the application
     */
    public long getLong(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // -1 is returned both for an absent key and for a stored -1.
        return prefs.getLong(key, -1);
    }

    /**
     * Puts a given key and a given long value to the preferences.
     */
    public void putLong(String key, long value, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public double getDouble(String key, Context context, String prefsFileName) {
        // Reverses putDouble's bit packing. An absent key gives -1L, whose all-ones bit pattern
        // decodes to NaN, not -1.0.
        return Double.longBitsToDouble(getLong(key, context, prefsFileName));
    }

    public void putDouble(String key, double value, Context context, String prefsFileName) {
        // Preferences have no double type, so the raw 64-bit pattern is kept as a long. For
        // example, 1.0 is stored as 4607182418800017408.
        putLong(key, Double.doubleToRawLongBits(value), context, prefsFileName);
    }

    /**
     * Giving a "key" and "Context" will return a float value stored in the Shared Preferences
     * of the application
     */
    public float getFloat(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // -1f is returned both for an absent key and for a stored -1f.
        return prefs.getFloat(key, -1);
    }
    /**
     * Puts a given key and a given float value to the preferences.
     */
    public void putFloat(String key, float value, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Giving a "key" and "Context" will return a boolean value stored in the Shared Preferences
     * of the application, default value is false
     */
    public boolean getBoolean(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Puts a given key and a given boolean value to the preferences.
     */
    public void putBoolean(String key, boolean value, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public List<Integer> getIntegerList(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        String s = prefs.getString(key, null);
        // An absent key and an empty string both read as an empty list. putIntegerList stores an
        // empty list as "", so an empty list round-trips.
        if (s == null)
            return new ArrayList();
        if (s.isEmpty())
            return new ArrayList();
        // Each piece must be "null" or parse as an int. Otherwise a NumberFormatException
        // propagates to the caller.
        // A "-" splits only after a digit or the "l" of "null", so a negative element keeps its sign.
        String[] values = s.split("(?<=[0-9l])-");
        List<Integer> result = new ArrayList<Integer>(values.length);
        for (String value : values) {
            // "null" marks a null element written by putIntegerList.
            if (value.equals("null")) {
                result.add(null);
                continue;
            }
            result.add(Integer.valueOf(Integer.parseInt(value)));
        }
        return result;
    }

    public void putIntegerList(String key, List<Integer> value, Context context, String prefsFileName) {
        // value must not be null; size() dereferences it before anything is written.
        List<String> values = new ArrayList<String>(value.size());
        for (Integer integer : value) {
            if (integer == null) {
                values.add("null");
                continue;
            }
            values.add(integer.toString());
        }
        // For example, [1, null, 7] is stored as "1-null-7".
        String valueString = TextUtils.join("-", values);
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, valueString);
        editor.commit();
    }

    public List<Long> getLongList(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        String s = prefs.getString(key, null);
        // An absent key and an empty string both read as an empty list.
        if (s == null)
            return new ArrayList();
        if (s.isEmpty())
            return new ArrayList();
        // Each piece must be "null" or parse as a long. Otherwise a NumberFormatException
        // propagates.
        // A "-" splits only after a digit or the "l" of "null", so a negative element keeps its sign.
        String[] values = s.split("(?<=[0-9l])-");
        List<Long> result = new ArrayList<Long>(values.length);
        for (String value : values) {
            if (value.equals("null")) {
                result.add(null);
                continue;
            }
            result.add(Long.valueOf(Long.parseLong(value)));
        }
        return result;
    }

    public void putLongList(String key, List<Long> value, Context context, String prefsFileName) {
        // value must not be null; size() dereferences it.
        List<String> result = new ArrayList<String>(value.size());
        for (Long aLong : value) {
            if (aLong == null) {
                result.add("null");
                continue;
            }
            result.add(aLong.toString());
        }
        // For example, [10, null] is stored as "10-null".
        String valueString = TextUtils.join("-", result);
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, valueString);
        editor.commit();
    }

    public List<String> getStringList(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        // An absent key yields an empty list before any JSON parsing.
        if (!prefs.contains(key)) return new ArrayList<String>();
        String serialized = prefs.getString(key, "[]");
        try {
            JSONArray jo = new JSONArray(serialized);
            List<String> value = new ArrayList<String>(jo.length());
            for (int i = 0; i < jo.length(); i++) {
                value.add(jo.getString(i));
            }
            return value;
        } catch (JSONException e) {
            // Stored text that is not a JSON array surfaces as an unchecked exception. The
            // JSONException cause is not attached.
            throw new RuntimeException("Invalid value in storage");
        }
    }

    public void putStringList(String key, List<String> value, Context context, String prefsFileName) {
        // A null list is rejected instead of being stored or removing the key.
        if (value != null) {
            JSONArray jo = new JSONArray();
            for (String str : value) {
                jo.put(str);
            }
            String valueString = jo.toString();
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            prefsFileName,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, valueString);
            editor.commit();
        } else {
            throw new IllegalArgumentException("value cant be null");
        }

    }

    public Set<String> getStringSet(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        if (!prefs.contains(key)) return new HashSet<String>();
        // Callers should not modify the returned set in place; copy it before changing it.
        return prefs.getStringSet(key, new HashSet<String>());
    }

    public void putStringSet(String key, Set<String> value, Context context, String prefsFileName) {
        if (value != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            prefsFileName,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(key, value);
            editor.commit();
        } else {
            throw new IllegalArgumentException("value cant be null");
        }
    }

    /**
     * Removes a given "key" value from the Preferences.
     */
    public void remove(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Checks if a given "key" exists in the Preferences.
     */
    public boolean contains(String key, Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Clears all existing data from preferences.
     */
    public void clearPreferences(Context context, String prefsFileName) {
        SharedPreferences prefs =
                context.getSharedPreferences(
                        prefsFileName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // Removes every key in this one file only; other preference files are untouched.
        editor.commit();
    }
}
