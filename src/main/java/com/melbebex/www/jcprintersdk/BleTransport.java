package com.melbebex.www.jcprintersdk;

import android.content.Context;

/**
 * A BLE link as BluetoothPrinter uses it.
 */
public abstract class BleTransport extends BluetoothBlePrinter {
    public PacketParser parser;

    public BleTransport(Context context) {
        super(context);
    }

    @Override
    public void close() {
        disconnect();
    }

    /** While scanning, the link polls the printer's signal strength. */
    public void setScanning(boolean on) {
        flush(on);
    }
}
