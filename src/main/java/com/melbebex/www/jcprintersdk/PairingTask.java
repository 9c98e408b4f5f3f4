/*
 * Answers a pairing request for device with the PIN of the printer's current connect target; with
 * no target or an empty PIN it sets nothing.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dothantech.bluetooth.BluetoothUtils;

/**
 * Answers a pairing request with the bond target's PIN, when it has one.
 */
public class PairingTask implements Runnable {
    private final BluetoothPrinter printer;
    private final BluetoothDevice device;

    public PairingTask(BluetoothPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public void run() {
        // Read once so the check and the use see one target.
        BluetoothPrinter.ConnectTarget target = printer.connectTarget;
        if (target != null && !TextUtils.isEmpty(target.pin)) {
            BluetoothUtils.setPin(device, target.pin);
        }
    }
}
