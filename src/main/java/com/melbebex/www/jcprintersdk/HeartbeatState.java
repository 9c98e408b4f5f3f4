package com.melbebex.www.jcprintersdk;

/**
 * False while a print job owns the streams (same polarity as HeartbeatController.enabled: true
 * lets the heartbeat beat).
 */
public class HeartbeatState {
    private static final HeartbeatState INSTANCE = new HeartbeatState();

    public volatile boolean stopped = true;

    public static HeartbeatState getInstance() {
        return INSTANCE;
    }
}
