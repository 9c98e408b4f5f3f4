/*
 * Calls connectGatt with autoConnect false and a new GattCallback. On success it stores the device
 * and the gatt together on the link. On failure it returns the link's state machine to 16777216.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Opens the GATT connection of a BLE link (posted to the main thread).
 */
public class ConnectTask implements Runnable {
    private final BluetoothBlePrinter printer;
    private final BluetoothDevice device;

    public ConnectTask(BluetoothBlePrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public void run() {
        BluetoothGatt gatt = null;
        try {
            gatt = device.connectGatt(printer.context, false, printer.new GattCallback());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (gatt == null) {
            // Posted through postTask because setState must run on the machine's own thread, while
            // this task runs on the main thread.
            printer.postTask(new Runnable() {
                @Override
                public void run() {
                    printer.setState(16777216);
                }
            });
            return;
        }
        // Both fields are set under the link's monitor, so a reader holding the same lock sees
        // them as a pair.
        synchronized (printer) {
            printer.device = device;
            printer.gatt = gatt;
        }
    }
}
