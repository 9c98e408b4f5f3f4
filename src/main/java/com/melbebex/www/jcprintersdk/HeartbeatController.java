package com.melbebex.www.jcprintersdk;

/**
 * The heartbeat's pause flag: false while PrinterManager uses the shared streams.
 */
public class HeartbeatController {
    private static final HeartbeatController INSTANCE = new HeartbeatController();

    public volatile boolean enabled = true;

    public static HeartbeatController getInstance() {
        return INSTANCE;
    }
}
