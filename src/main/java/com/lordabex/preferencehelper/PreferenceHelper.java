/*
 * Every method works on one SharedPreferences held in a static field, so init must run before any
 * get, put or list call, or they dereference null. get and put each choose the typed getter or
 * putter from a runtime type. Lists are kept as one Gson JSON array string under a single key.
 * Every put commits before it returns.
 */
package com.lordabex.preferencehelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static access to the default SharedPreferences, which the activities also read directly. A
 * value is stored under its own type, so getInt, getLong and getString on the same key agree.
 */
public class PreferenceHelper {
    private static SharedPreferences preferences;
    private static final Gson gson = new Gson();

    private PreferenceHelper() {}

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The default's type picks the getter.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        Object value;
        if (defaultValue instanceof Integer) {
            value = preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = preferences.getFloat(key, (Float) defaultValue);
        } else {
            // Any other default falls through to here, including null and the "" used by
            // Api.bearer. If the key holds a value of another type, getString throws
            // ClassCastException.
            value = preferences.getString(key, (String) defaultValue);
        }
        return (T) value;
    }

    public static void put(String key, Object value) {
        // value.getClass() dereferences value, so a value that may be null needs the
        // three-argument put.
        put(key, value, value.getClass());
    }

    /**
     * For values that may be null: a null value removes the key.
     */
    public static void put(String key, Object value, Class<?> type) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (type == Integer.class) {
            editor.putInt(key, (Integer) value);
        } else if (type == Long.class) {
            editor.putLong(key, (Long) value);
        } else if (type == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        } else if (type == Float.class) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString() text, for example the Gson string that
            // putList passes.
            editor.putString(key, value.toString());
        }
        // commit writes before returning, so a get right after it sees the new value.
        editor.commit();
    }

    public static <T> List<T> getList(String key, List<T> defaultValue, Class<T[]> arrayType) {
        String json = preferences.getString(key, "");
        // An absent key and an empty stored string both return defaultValue unchanged.
        if (json.isEmpty()) {
            return defaultValue;
        }
        // Arrays.asList is fixed-size, so the ArrayList copy lets callers add and remove. For
        // example, a stored two-element array read with Phone[].class gives a two-item list.
        return new ArrayList<>(Arrays.asList(gson.fromJson(json, arrayType)));
    }

    public static void putList(String key, List<?> list) {
        // The JSON text goes through put's String branch, and getList parses it back with the
        // caller's array type.
        put(key, gson.toJson(list));
    }
}
