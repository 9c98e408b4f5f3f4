/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.common.AppEnvironment); called members only.
 */
package com.dothantech.common;

import android.content.Context;

/**
 * The same answers as AppContext, under the names the BLE link uses.
 */
public class AppEnvironment {
    public static Context getContext() {
        return AppContext.getContext();
    }

    public static boolean isBleSupported() {
        return AppContext.isBleSupported();
    }
}
