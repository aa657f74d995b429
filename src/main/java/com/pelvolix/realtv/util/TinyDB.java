/*
 * Wraps one private SharedPreferences file that holds the app's settings. Scalars map to the
 * matching preference types. String and integer lists are stored as JSON array text under a string
 * key and rebuilt on each read.
 */
package com.pelvolix.realtv.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class TinyDB {

    private SharedPreferences preferences;

    /**
     * The app's settings store. Lists are kept as JSON arrays, so they keep their order and
     * duplicates and may hold any text. Every get returns a new list.
     */
    public TinyDB(Context context) {
        // With the application context, this object does not hold on to the activity that created
        // it.
        preferences = context.getApplicationContext().getSharedPreferences("realtv", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get straight after a put sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Returns "" when the key is unset.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optString turns non-string elements into text, so a list stored by putListInt reads
            // back as "0", "1" and so on.
            list.add(array.optString(i));
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number.
            list.add(array.optInt(i));
        }
        return list;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    private JSONArray getArray(String key) {
        try {
            // An unset key parses "[]" into an empty list. Text that is not a JSON array also
            // gives an empty list instead of an exception.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
