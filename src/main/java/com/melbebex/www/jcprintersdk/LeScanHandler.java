/*
 * LE scan callback that turns each advertisement into a discovery result with its RSSI. It posts
 * the result to the printer, so notifyCallback runs on the printer's queue instead of the thread
 * that delivered the scan.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dothantech.printer.IDzPrinter;

/**
 * Reports printers found by an LE scan to the printer's callback, on its worker.
 */
public class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    private final BluetoothPrinter printer;

    public LeScanHandler(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final PrinterControl.DiscoveredPrinter result = BluetoothPrinter.createDiscoveryResult(device, rssi);
        // A null result means the device is not reported and nothing is posted.
        if (result != null) {
            printer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    printer.notifyCallback(IDzPrinter.GeneralProgress.Info, result);
                }
            }, 0L);
        }
    }
}
