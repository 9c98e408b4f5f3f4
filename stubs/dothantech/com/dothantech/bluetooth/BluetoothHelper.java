/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.bluetooth.BluetoothHelper); called members only.
 */
package com.dothantech.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * BluetoothUtils under the names the BLE link uses.
 */
public class BluetoothHelper {
    public enum PrinterType {
        None,
        LSPP,
        SPP,
        BLE,
        Dual
    }

    public static String getAddress(BluetoothDevice device) {
        return BluetoothUtils.getAddress(device);
    }

    public static PrinterType getPrinterType(String name, boolean ignoreCase, PrinterType defaultType) {
        BluetoothUtils.DeviceType type = BluetoothUtils.detectType(name, ignoreCase,
                defaultType == null ? null : BluetoothUtils.DeviceType.valueOf(defaultType.name()));
        return PrinterType.valueOf(type.name());
    }
}
