package me.app;

import android.util.Log;

/**
 * Writes a verbose log line only when App.isDebug returns true.
 */
public class DebugLog {
    public static void verbose(String tag, String message) {
        if (App.isDebug()) {
            Log.v(tag, message);
        }
    }
}
