/*
 * Lazily creates one Handler bound to the main looper and returns that same instance to every
 * caller.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread's Handler.
 */
public class HandlerHelper {
    private static Handler handler;

    /**
     * Synchronized so two racing first calls cannot each create a Handler.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
