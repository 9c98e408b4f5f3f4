/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.common.AppContext); called members only.
 */
package com.dothantech.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The application context and whether the app is in the foreground.
 */
public class AppContext {
    public enum Visibility {
        Visible,
        Invisible
    }

    /**
     * Handlers told (an empty message) whenever visibility changes.
     */
    public static final class HandlerRegistry {
        private final List<Handler> handlers = new ArrayList<>();

        public synchronized void register(Handler handler) {
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }

        /** Null or an unknown handler is ignored. */
        public synchronized void unregister(Handler handler) {
            handlers.remove(handler);
        }

        synchronized void notifyChanged() {
            for (Handler handler : handlers) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Counts started activities. The app is taken as visible when tracking begins (the engine is
     * opened from the UI), so one started activity is assumed.
     */
    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        private int started = 1;

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
            setVisibility(Visibility.Visible);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
            if (started <= 0) {
                started = 0;
                setVisibility(Visibility.Invisible);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static volatile Visibility visibility = Visibility.Visible;
    public static final HandlerRegistry foregroundHandlers = new HandlerRegistry();
    private static volatile Context context;
    private static Tracker tracker;

    /** Lets the host hand over its Application before the engine needs it. */
    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    /**
     * The Application: the one handed over, else the current one found through ActivityThread.
     */
    public static Context getContext() {
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    context = (Context) app;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return context;
    }

    public static boolean isBleSupported() {
        Context ctx = getContext();
        return ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Brings visibility tracking up: the first call starts following the activities' lifecycle.
     */
    public static synchronized void update() {
        if (tracker != null) {
            return;
        }
        Context ctx = getContext();
        if (ctx instanceof Application) {
            tracker = new Tracker();
            ((Application) ctx).registerActivityLifecycleCallbacks(tracker);
        }
    }

    static void setVisibility(Visibility value) {
        if (visibility != value) {
            visibility = value;
            foregroundHandlers.notifyChanged();
        }
    }
}
