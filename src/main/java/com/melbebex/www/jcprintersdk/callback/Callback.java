package com.melbebex.www.jcprintersdk.callback;

/**
 * Connection and printer-state events. Delivered on a thread with a Looper, since receivers may
 * show Toasts.
 */
public interface Callback {
    void onConnectSuccess(String address, int connectionType);

    void onDisConnect();

    void onHeartDisConnect();

    void onPrinterIsFree(int isFree);

    void onCoverStatus(int coverStatus);

    void onElectricityChange(int powerLevel);

    void onPaperStatus(int paperStatus);
}
