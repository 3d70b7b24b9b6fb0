/*
 * Keeps one shared wrapper around the private SharedPreferences file saveInfo and offers typed
 * getters and setters for string, boolean and int values. Only the first getInstance call opens
 * the file, using its context; later calls return the same object and ignore their context. A get
 * with no stored value falls back to an empty string, false or zero.
 */
package com.torverel.libbase.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 常用属性存储
 **/

public class AppPreferences {

    private static AppPreferences instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("saveInfo", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    public void putString(String key, String value) {
        // Each put makes a fresh editor and calls apply(), which updates memory at once and writes
        // to disk in the background, so a following get already sees the new value.
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key,false);
    }

    public void putBoolean(String key, boolean b) {
        editor = prefs.edit();
        editor.putBoolean(key, b);
        editor.apply();
    }
    public int getInt(String key) {
        return prefs.getInt(key,0);
    }
    public int getInt(String key,int defaultValue){
        return prefs.getInt(key,defaultValue);
    }
    public void putInt(String key ,int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

}
