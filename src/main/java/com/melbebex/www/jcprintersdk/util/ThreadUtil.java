package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads of the SDK. The pool grows as needed: a heartbeat holds its thread for the
 * whole connection and must not starve the other tasks.
 */
public class ThreadUtil {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "jcprinter-worker");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getThreadPool() {
        return POOL;
    }
}
