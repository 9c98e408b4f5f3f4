package com.melbebex.www.jcprintersdk;

import android.content.Context;

/**
 * The BLE link BluetoothPrinter creates for a BLE printer.
 */
public class BleClient extends BleConnection {
    public BleClient(BluetoothPrinter printer, Context context) {
        super(context);
        this.parser = new PacketParser(printer);
        this.manager = printer;
    }
}
