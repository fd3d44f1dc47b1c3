/*
 * Stores strings and booleans in the private preferences file named data. Each value passes
 * through SecureBase's encode before it is written and through decode after it is read, and
 * booleans are kept as the strings true or false. A read returns null, and getBoolean returns
 * false, when the key is missing or decoding throws. Write errors go to ErrorReporter and the
 * value is not stored.
 */
package me.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint({ "CommitPrefEdits" })
public class SecurePrefs extends SecureBase {
    private static SharedPreferences prefs;
    // One editor is made at class load and shared by every writer, and each write applies it at
    // once.
    private static SharedPreferences.Editor editor;
    private static final boolean enabled = true;

    static {
        if (prefs == null) {
            prefs = App.getContext()
                    .getSharedPreferences("data", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    public static void putString(String key, String value) {
        try {
            if (enabled) {
                value = encode(value);
            }
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public static String getString(String key) {
        String value = null;
        try {
            String stored = prefs.getString(key, null);
            if (enabled && stored != null) {
                value = decode(stored);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return value;
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static void remove(String key) {
        editor.remove(key);
        editor.apply();
    }
}
