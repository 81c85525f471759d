package com.sylania.selenium;

import android.content.Context;

/**
 * The app's preferences, kept in its SharedPreferences file "selenium".
 */
public class Utils {
    private static final String PREFERENCES = "selenium";

    public static void setPreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The stored value, or defaultValue when the key was never set.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
