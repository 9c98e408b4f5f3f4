package com.melbebex.www.jcprintersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dothantech.common.AppContext;

/**
 * Host-defined boolean resources and receiver registration.
 */
public class ResourceFlags {
    /** The host's boolean resource resId, or def when the host does not define it. */
    public static boolean getBoolean(int resId, boolean def) {
        Context context = AppContext.getContext();
        if (context == null) {
            return def;
        }
        try {
            return context.getResources().getBoolean(resId);
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    /** A receiver that is not registered is ignored. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
