/*
 * Wraps the SDK's single preferences file behind typed put and get methods with fixed defaults.
 */
package net.dalrezo.aidetect.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, all in one SharedPreferences file.
 */
public class SPUtils {
    private static final String SP_NAME = "xw_ai_sdk";

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        // The application context is used, so a wrapper made from an Activity doesn't keep that
        // Activity.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(Context context) {
        // Each call returns a new wrapper, but every wrapper reads and writes the same file.
        return new SPUtils(context);
    }

    public void put(String key, String value) {
        // apply returns at once; a read right after it in this process already sees the value.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        // A missing key gives an empty string, never null.
        return sp.getString(key, "");
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
}
