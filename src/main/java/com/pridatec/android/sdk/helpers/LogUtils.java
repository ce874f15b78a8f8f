package com.pridatec.android.sdk.helpers;

// Logging calls are no-ops.
public class LogUtils {
    /**
     * Debug and warning output is dropped, so diagnostics reach logcat only through direct Log
     * calls.
     */
    public static void d(String TAG, String text) {
    }

    public static void w(String TAG, String text) {
    }
}
