package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.dothantech.common.AppContext;

/**
 * Host-defined string resources.
 */
public class StringResources {
    /** The host's string resource resId, or null when the host does not define it. */
    public static String get(int resId) {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getString(resId);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
