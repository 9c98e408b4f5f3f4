/*
 * Copies the current device's MAC under printer.lock, connects outside the lock, tries a secure
 * RFCOMM socket and then an insecure one, and ends by posting 8388608 to the printer with the
 * socket or null.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dothantech.bluetooth.BluetoothUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM socket to the printer's current device and posts 8388608 with the socket, or
 * with null on failure.
 */
public class SocketConnector implements Runnable {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothPrinter printer;

    public SocketConnector(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        String mac = null;
        // Only the MAC copy holds the lock, so the slow connect below does not block others
        // waiting on it.
        synchronized (printer.lock) {
            if (printer.currentDevice != null) {
                mac = printer.currentDevice.macAddress;
            }
        }
        BluetoothSocket socket = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mac != null && adapter != null) {
            BluetoothDevice device = BluetoothUtils.getRemoteDevice(adapter, mac);
            if (device != null) {
                // Stops any scan first, as an active discovery slows Bluetooth connects.
                BluetoothUtils.cancelDiscovery();
                socket = open(device, true);
                if (socket == null) {
                    socket = open(device, false);
                }
            }
        }
        // Null here covers no current device, no adapter, an unknown MAC and both attempts
        // failing.
        printer.postMessage(8388608, socket);
    }

    /** A connected socket, or null. */
    private static BluetoothSocket open(BluetoothDevice device, boolean secure) {
        BluetoothSocket socket = null;
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // socket is still null when the create call threw; closeSocket gets it either way.
            BluetoothUtils.closeSocket(socket);
            return null;
        }
    }
}
