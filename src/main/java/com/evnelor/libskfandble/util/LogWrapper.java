/*
 * Static passthroughs, one per log level, each going to the android.util.Log method of the same
 * letter; Log's return value is dropped.
 */
package com.evnelor.libskfandble.util;

import android.util.Log;

/**
 * Forwards each call unchanged to android.util.Log with the same tag and text.
 */
public class LogWrapper {
    public static void i(String tag, String info) {
        Log.i(tag, info);
    }
    public static void d(String tag, String info) {
        Log.d(tag, info);
    }
    public static void w(String tag, String info) {
        Log.w(tag, info);
    }
    public static void e(String tag, String info) {
        Log.e(tag, info);
    }
}
