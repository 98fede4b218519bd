/*
 * Writes debug lines to the Android log, under a fixed tag or a caller's tag.
 */
package com.dv2.util;

import android.util.Log;

public class GLog {
    private static final String TAG = "dv2";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
