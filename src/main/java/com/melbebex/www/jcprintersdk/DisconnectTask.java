/*
 * Runnable that shuts down a BLE GATT connection handed to it and then tells the printer that the
 * matching device is Disconnected, so the printer can move on from the link it replaced.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dothantech.printer.IDzPrinter;

/**
 * Closes a BLE link's old GATT connection and reports the link down.
 */
public class DisconnectTask implements Runnable {
    private final BluetoothBlePrinter printer;
    private final BluetoothGatt gatt;
    private final BluetoothDevice device;

    public DisconnectTask(BluetoothBlePrinter printer, BluetoothGatt oldGatt, BluetoothDevice oldDevice) {
        this.printer = printer;
        this.gatt = oldGatt;
        this.device = oldDevice;
    }

    @Override
    public void run() {
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached even when disconnect or close threw, so the printer always hears that the old
        // device is down.
        printer.onConnectionStateUpdate(device, IDzPrinter.PrinterState.Disconnected);
    }
}
