package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * Level checks and output for one log tag. The checks follow Log.isLoggable, so a level is
 * switched on with "adb shell setprop log.tag.&lt;tag&gt; &lt;LEVEL&gt;".
 */
public class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag == null ? "" : tag);
    }

    private boolean enabled(int level) {
        return Log.isLoggable(tag, level);
    }

    public boolean verbose() {
        return enabled(Log.VERBOSE);
    }

    public boolean debug() {
        return enabled(Log.DEBUG);
    }

    public boolean info() {
        return enabled(Log.INFO);
    }

    public boolean warn() {
        return enabled(Log.WARN);
    }

    public boolean error() {
        return enabled(Log.ERROR);
    }

    public boolean isVerboseEnabled() {
        return verbose();
    }

    public boolean isDebugEnabled() {
        return debug();
    }

    public boolean isInfoEnabled() {
        return info();
    }

    public void error(String msg) {
        if (error()) {
            Log.e(tag, msg);
        }
    }
}
