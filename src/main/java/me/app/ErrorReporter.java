/*
 * Gives callers one entry point for caught errors, which report accepts and discards.
 */
package me.app;

public class ErrorReporter {
    private static final String TAG = "vkmv";

    // Intentionally a no-op.
    public static void report(Object e) {
    }
}
