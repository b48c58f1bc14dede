package com.sdk.common.utils.database.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Typed wrapper over named SharedPreferences files: preferenceKey picks the file and key picks the
 * entry. Every write uses commit, which blocks until the value is on disk.
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedReturnValue", "WeakerAccess"})
public class PreferenceStore {

    // volatile makes a fully built instance visible to other threads once it is assigned.
    private static volatile PreferenceStore instance;
    private static final Object LOCK = new Object();

    public static PreferenceStore getInstance() {
        // Reading the field into a local avoids a second volatile read on the fast path.
        PreferenceStore local = instance;
        if (local == null) {
            synchronized (LOCK) {
                // Re-read under the lock so two threads racing past the first check build only one
                // instance.
                local = instance;
                if (local == null) {
                    instance = local = new PreferenceStore();
                }
            }
        }
        return local;
    }

    /*------------------- String --------------------*/

    /**
     * Gets the string from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the string if exists, otherwise null
     */
    public String getString(final String key, final Context context, final String preferenceKey) {
        // Reading a key that holds another type throws ClassCastException. This applies to every
        // typed getter here.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Adds the string to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putString(final String key, final String value, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /*------------------- Int --------------------*/

    /**
     * Gets the int from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the int if exists, otherwise -1
     */
    public int getInt(final String key, final Context context, final String preferenceKey) {
        // A stored -1 and a missing key both return -1. Use getIntOrNull or contains to tell them
        // apart.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getInt(key, -1);
    }

    /**
     * Gets the int from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the int if exists, otherwise null
     */
    public Integer getIntOrNull(final String key, final Context context, final String preferenceKey) {
        final SharedPreferences preferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        // The contains check is what separates a missing key from a stored -1. The fallback below
        // is only reached when the key exists.
        if (!preferences.contains(key)) {
            return null;
        }
        return preferences.getInt(key, -1);
    }

    /**
     * Adds the int to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putInt(final String key, final int value, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /*------------------- Long --------------------*/

    /**
     * Gets the long from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the long if exists, otherwise -1
     */
    public long getLong(final String key, final Context context, final String preferenceKey) {
        // Missing keys return -1, the same as a stored -1.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getLong(key, -1);
    }

    /**
     * Adds the long to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putLong(final String key, final long value, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /*------------------- Double --------------------*/

    /**
     * Gets the double from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the double if exists, otherwise NaN
     */
    public double getDouble(final String key, final Context context, final String preferenceKey) {
        // A missing key reads as -1L, whose all-ones bit pattern decodes to NaN.
        return Double.longBitsToDouble(getLong(key, context, preferenceKey));
    }

    /**
     * Adds the double to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putDouble(final String key, final double value, final Context context, final String preferenceKey) {
        // Raw bits round-trip the exact value, including NaN payloads and -0.0, since preferences
        // have no double type.
        putLong(key, Double.doubleToRawLongBits(value), context, preferenceKey);
    }

    /*------------------- Float --------------------*/

    /**
     * Gets the float from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the float if exists, otherwise -1
     */
    public float getFloat(final String key, final Context context, final String preferenceKey) {
        // Missing keys return -1f, which cannot be told apart from a stored -1f.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getFloat(key, -1);
    }

    /**
     * Adds the float to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putFloat(final String key, final float value, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /*------------------- Boolean --------------------*/

    /**
     * Gets the boolean from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the boolean if exists, otherwise false
     */
    public boolean getBoolean(final String key, final Context context, final String preferenceKey) {
        // Missing keys read as false, the same as a stored false.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Adds the boolean to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putBoolean(final String key, final boolean value, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /*------------------- List[Integer] --------------------*/

    /**
     * Gets the list of Java Integers from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the Java Integer list if exists, otherwise empty list
     */
    public List<Integer> getIntList(final String key, final Context context, final String preferenceKey) {
        final String str = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getString(key, null);
        if (str == null) {
            return new ArrayList<>();
        }
        // An empty list is stored as "". Splitting "" gives one empty token that parseInt would
        // reject, so that case is handled here.
        if (str.isEmpty()) {
            return new ArrayList<>();
        }
        final String[] split = str.split("(?<=[0-9l])-");
        final List<Integer> intList = new ArrayList<>(split.length);

        for (final String s : split) {
            // The literal "null" token restores a null element. Any other non-numeric token throws
            // NumberFormatException.
            if (Objects.equals(s, "null")) {
                intList.add(null);
            } else {
                intList.add(Integer.parseInt(s));
            }
        }
        return intList;
    }

    /**
     * Adds the list of Java Integers to storage.
     * Delimiter is "-", and "null" String will be used for null value.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putIntList(final String key, final List<Integer> value, final Context context, final String preferenceKey) {
        // value must not be null. Example: [1, null, 3] is stored as "1-null-3", and an empty list
        // is stored as "".
        final List<String> strings = new ArrayList<>(value.size());
        for (final Integer i : value) {
            if (i == null) {
                strings.add("null");
            } else {
                strings.add(i.toString());
            }
        }
        final String str = TextUtils.join("-", strings);

        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putString(key, str);
        editor.commit();
    }

    /*------------------- List[Long] --------------------*/

    /**
     * Gets the list of Java Longs from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the Java Long list if exists, otherwise empty list
     */
    public List<Long> getLongList(final String key, final Context context, final String preferenceKey) {

        final String str = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).getString(key, null);
        if (str == null) {
            return new ArrayList<>();
        }
        // The empty string written for an empty list must not reach split, which would yield one
        // unparseable token.
        if (str.isEmpty()) {
            return new ArrayList<>();
        }
        final String[] split = str.split("(?<=[0-9l])-");
        final List<Long> longList = new ArrayList<>(split.length);

        for (final String s : split) {
            // "null" restores a null element. Other non-numeric tokens throw
            // NumberFormatException.
            if (Objects.equals(s, "null")) {
                longList.add(null);
            } else {
                longList.add(Long.parseLong(s));
            }
        }
        return longList;
    }

    /**
     * Adds the list of Java Longs to storage.
     * Delimiter is "-", and "null" String will be used for null value.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putLongList(final String key, final List<Long> value, final Context context, final String preferenceKey) {
        // value must not be null. Example: [5L, null] is stored as "5-null".
        final List<String> strings = new ArrayList<>(value.size());
        for (final Long i : value) {
            if (i == null) {
                strings.add("null");
            } else {
                strings.add(i.toString());
            }
        }
        final String str = TextUtils.join("-", strings);

        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putString(key, str);
        editor.commit();
    }

    /*------------------- List[String] --------------------*/

    /**
     * Gets the list of Java Strings from storage, stored as a JSON array.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the Java String list if exists, otherwise empty list
     */
    public List<String> getStringList(final String key, final Context context, final String preferenceKey) {
        final SharedPreferences prefs = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        // Checked first so a missing key gives an empty list without parsing.
        if (!prefs.contains(key)) {
            return new ArrayList<>();
        }

        final String str = prefs.getString(key, "[]");

        // json de seri hale getir
        try {
            JSONArray jsonArray = new JSONArray(str);
            List<String> stringList = new ArrayList<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                stringList.add(jsonArray.getString(i));
            }

            return stringList;
        } catch (JSONException e) {
            // Any stored value that is not a JSON array ends here, including one written by
            // putString.
            throw new RuntimeException("Invalid value in storage");
        }

    }

    /**
     * Adds the list of Java String to storage as a JSON array.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putStringList(final String key, final List<String> value, final Context context, final String preferenceKey) {
        // Null is rejected before any write, so the stored entry is left unchanged.
        if (value == null) {
            throw new IllegalArgumentException("value cant be null");
        }

        // JSON escaping lets elements contain any text, including the "-" delimiter used by the
        // number lists.
        JSONArray jArray = new JSONArray();
        for (final String i : value) {
            jArray.put(i);
        }
        String str = jArray.toString();

        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putString(key, str);
        editor.commit();
    }

    /*------------------- Set[String] --------------------*/

    /**
     * Gets the set of Java Strings from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     * @return returns the Java String set if exists, otherwise empty set
     */
    public Set<String> getStringSet(final String key, final Context context, final String preferenceKey) {
        final SharedPreferences pref = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        // Missing keys get a fresh mutable set. The set returned below must not be modified, since
        // SharedPreferences may hand back its own stored instance.
        if (!pref.contains(key)) {
            return new HashSet<>();
        }
        return pref.getStringSet(key, new HashSet<>());
    }

    /**
     * Adds the set of Java Strings to storage.
     *
     * @param key           key
     * @param value         value
     * @param context       context
     * @param preferenceKey preference key
     */
    public void putStringSet(final String key, final Set<String> value, final Context context, final String preferenceKey) {
        // Null is rejected here instead of being passed to the editor.
        if (value == null) {
            throw new IllegalArgumentException("value cant be null");
        }
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Removes the entry from storage.
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     */
    public void remove(final String key, final Context context, final String preferenceKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        // Removing a missing key is not an error.
        editor.remove(key);
        editor.commit();
    }

    /**
     * Checks if the preference exists in storage
     *
     * @param key           key
     * @param context       context
     * @param preferenceKey preference key
     */
    public boolean contains(final String key, final Context context, final String preferenceKey) {
        // True for any stored type, including an empty string or an empty set.
        return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Clears all entry from storage.
     */
    public void clear(final Context context, final String preferenceKey) {
        // Empties only the file named by preferenceKey. Other files and the default preferences
        // are untouched.
        final SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

}
