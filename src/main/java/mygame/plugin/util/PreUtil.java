/*
 * Thin static wrappers around one private SharedPreferences file, so every class and test reads
 * and writes the same keys through any Context. Writes use apply, which updates the in-memory
 * values at once and writes to disk in the background, so a get right after a set already sees the
 * new value.
 */
package mygame.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and counters of the plug-in, all in one SharedPreferences file.
 */
public class PreUtil {

    private static final String PREF_NAME = "mygame_plugin_pref";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return pref(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        pref(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return pref(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        pref(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return pref(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        pref(context).edit().putString(key, value).apply();
    }
}
