/*
 * Forwards error and debug messages to android.util.Log and swallows any Throwable, so logging
 * never fails the caller; a null message prints as null.
 */
package com.melbebex.www.jcprintersdk.util;

import android.util.Log;

/**
 * SDK log; never throws.
 */
public class LogFileUtils {
    public static void e(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void d(String tag, String msg) {
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }
}
