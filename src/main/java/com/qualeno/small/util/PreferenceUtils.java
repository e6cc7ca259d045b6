/*
 * Reads and writes values in the app's private "config" SharedPreferences file, which is fetched
 * through MyApplication.application on every call. That field must be set before any use.
 */
package com.qualeno.small.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualeno.small.MyApplication;

/**
 * preference 工具类
 */

public class PreferenceUtils {

    public static void setLong(String key, long value) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private static SharedPreferences getPreferences() {
        return MyApplication.application.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

}
