/*
 * BroadcastReceiver for classic Bluetooth discovery. It accepts only found and name-changed
 * broadcasts and builds a discovery result from the device and its signal strength. It then queues
 * the result through postDelayed, so notifyCallback runs later on the printer's side rather than
 * inside onReceive.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dothantech.printer.IDzPrinter;

/**
 * Reports printers found by classic discovery to the printer's callback, on its worker.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothPrinter printer;

    public DiscoveryReceiver(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A name change takes the same path as a find, so the device is reported again with its
        // new name.
        if (!BluetoothDevice.ACTION_FOUND.equals(action) && !BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Short.MIN_VALUE is the fallback when the broadcast carries no RSSI; it becomes null
        // instead of a strength of -32768.
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        final PrinterControl.DiscoveredPrinter result = BluetoothPrinter.createDiscoveryResult(device,
                rssi == Short.MIN_VALUE ? null : Integer.valueOf(rssi));
        // Nothing is posted when createDiscoveryResult returns null.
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
