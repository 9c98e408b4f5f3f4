package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.IOException;

/**
 * Polls the printer's states (types 2, 3, 4) while the link is idle and reports their changes,
 * and a lost link, through the Callback on the main thread.
 */
public class HeartbeatRunnable implements Runnable {
    public volatile boolean keepAlive;

    private final PrinterConnection connection;
    private final Callback callback;
    private final byte[] command;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * command is sent as given (over WiFi already in WiFi framing); the reply is a binary stream
     * frame for every printerType and mode.
     */
    public HeartbeatRunnable(PrinterConnection conn, Callback cb, byte[] command, int printerType, int mode) {
        this.connection = conn;
        this.callback = cb;
        this.command = command;
    }

    /**
     * Runs while keepAlive and this is PrinterManager's heartbeat. A beat starts only while
     * HeartbeatController.enabled and no print job owns the streams (HeartbeatState.stopped, or a
     * job that ended on Constant.isExceptionExitPrint). A failed write or read, a closed link or
     * HEARTBEAT_MAX_MISSED unanswered beats in a row end it as a lost link.
     */
    @Override
    public void run() {
        int missed = 0;
        while (isCurrent()) {
            if (HeartbeatController.getInstance().enabled
                    && (HeartbeatState.getInstance().stopped || Constant.isExceptionExitPrint)) {
                byte[] reply;
                try {
                    if (!connection.isConnected()) {
                        throw new IOException("link closed");
                    }
                    reply = DataSend.exchange(connection.getOutputStream(), connection.getInputStream(), command,
                            Constant.REPLY_TIMEOUT_MS, false, false);
                } catch (IOException e) {
                    reply = null;
                    missed = Constant.HEARTBEAT_MAX_MISSED;
                }
                int[] states = DataCheck.heartbeatStates(reply);
                if (states != null) {
                    missed = 0;
                    report(states);
                } else if (++missed >= Constant.HEARTBEAT_MAX_MISSED) {
                    if (isCurrent()) {
                        PrinterManager.connected = false;
                        post(callback::onHeartDisConnect);
                    }
                    return;
                }
            }
            try {
                Thread.sleep(Constant.HEARTBEAT_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean isCurrent() {
        return keepAlive && PrinterManager.heartbeatRunnable == this;
    }

    private void report(int[] states) {
        final int power = states[Constant.HEARTBEAT_POWER];
        final int closing = states[Constant.HEARTBEAT_CLOSING];
        final int free = states[Constant.HEARTBEAT_FREE];
        final int paper = states[Constant.HEARTBEAT_PAPER];
        Constant.lastRfidReadState = states[Constant.HEARTBEAT_RFID];
        if (power != Constant.lastPowerLevel) {
            Constant.lastPowerLevel = power;
            post(() -> callback.onElectricityChange(power));
        }
        if (closing != Constant.lastClosingState) {
            Constant.lastClosingState = closing;
            post(() -> callback.onCoverStatus(closing));
        }
        if (free != Constant.lastFreeOrBusy) {
            Constant.lastFreeOrBusy = free;
            post(() -> callback.onPrinterIsFree(free));
        }
        if (paper != Constant.lastPaperState) {
            Constant.lastPaperState = paper;
            post(() -> callback.onPaperStatus(paper));
        }
    }

    private void post(Runnable event) {
        mainHandler.post(event);
    }
}
