package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dothantech.bluetooth.BluetoothHelper;
import com.dothantech.printer.IDzPrinter;

/**
 * A BLE link that reports its connection state to the printer engine owning it.
 */
public class BleConnection extends BleTransport {
    public BluetoothPrinter manager;

    public BleConnection(Context context) {
        super(context);
    }

    /**
     * While this is the engine's transport: Connected posts 8388608 and Disconnected 9437184,
     * each with the printer address of device.
     */
    @Override
    public void onConnectionStateUpdate(BluetoothDevice device, IDzPrinter.PrinterState state) {
        BluetoothPrinter printer = manager;
        if (printer == null || this != printer.transport) {
            return;
        }
        switch (state) {
            case Connected:
                printer.mainFsm.post(8388608, 0, printer.findDevice(null, BluetoothHelper.getAddress(device)));
                break;
            case Disconnected:
                printer.mainFsm.post(9437184, 0, printer.findDevice(null, BluetoothHelper.getAddress(device)));
                break;
            default:
                break;
        }
    }
}
