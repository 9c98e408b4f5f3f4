package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-thread handler told of app visibility changes; passes each on to the printer's worker.
 */
public class MyHandler extends Handler {
    private final BluetoothPrinter printer;

    public MyHandler(BluetoothPrinter printer) {
        super(Looper.getMainLooper());
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        printer.postMessage(805306368);
    }
}
