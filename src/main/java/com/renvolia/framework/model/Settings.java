package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A named, persistent key/value store. Values are kept as text, so a number stored in one width
 * can be read in another (e.g. set as long, read with getInt). Changes are written by save().
 */
public class Settings {

    private SharedPreferences preferences;

    private final HashMap<String, String> values = new HashMap<>();

    public synchronized void load(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        values.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    public synchronized void save() {
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet())
            editor.putString(entry.getKey(), entry.getValue());
        editor.commit();
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public void set(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    public void set(String key, long value) {
        set(key, String.valueOf(value));
    }

    public void set(String key, float value) {
        set(key, String.valueOf(value));
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void delete(String key) {
        values.remove(key);
    }

    /**
     * Returns null when the key is missing.
     */
    public synchronized String getString(String key) {
        return values.get(key);
    }

    /**
     * Returns -1 when the key is missing or holds no whole number.
     */
    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public float getFloat(String key) {
        try {
            return Float.parseFloat(getString(key));
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
