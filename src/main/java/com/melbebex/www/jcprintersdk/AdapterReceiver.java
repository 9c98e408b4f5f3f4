/*
 * Each broadcast becomes a call on BluetoothPrinter, posted with zero delay so the handler runs on
 * the worker thread and not on the receiver's thread. Adapter broadcasts carry only the new state.
 * Bond and pairing broadcasts also need a device extra.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands adapter state, bond state and pairing broadcasts to the printer's worker.
 */
public class AdapterReceiver extends BroadcastReceiver {
    private final BluetoothPrinter printer;

    public AdapterReceiver(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as BluetoothAdapter.ERROR.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // postDelayed returns false when the worker is not looping, so the event is silently
            // dropped.
            printer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    printer.handleAdapterState(state);
                }
            }, 0L);
            return;
        }
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A bond or pairing broadcast with no device is ignored.
        if (device == null) {
            return;
        }
        final int bondState;
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // 10000 lies outside the bond state values (10, 11, 12), so handleBondState can tell a
            // pairing request from a bond change.
            bondState = 10000;
        } else {
            // Any other action is ignored.
            return;
        }
        printer.postDelayed(new Runnable() {
            @Override
            public void run() {
                printer.handleBondState(device, bondState);
            }
        }, 0L);
    }
}
