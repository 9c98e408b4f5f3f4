/*
 * Keeps one RFCOMM socket and its two streams for the printer at a given MAC address. connect
 * fills them in, close clears them, and the getters return whatever is current. The fields are
 * volatile so that other threads see the newest socket, or null after close.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM (serial port profile) link to a bonded printer.
 */
public class BluetoothConnection extends PrinterConnection {
    private static final String TAG = "BluetoothConnection";

    /**
     * The well-known Serial Port Profile service UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;
    private volatile InputStream inputStream;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Stops any discovery first (it slows the connection down), then connects; blocks until
     * connected or failed.
     */
    @Override
    public boolean connect() {
        BluetoothSocket newSocket = null;
        try {
            // On a device without Bluetooth this is null, so the next call throws
            // NullPointerException; it is caught as a RuntimeException and connect returns false.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            newSocket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            newSocket.connect();
            outputStream = newSocket.getOutputStream();
            inputStream = newSocket.getInputStream();
            // The socket is stored last, only after both streams were obtained, so isConnected
            // never reports a link whose streams are missing.
            socket = newSocket;
            return true;
        } catch (IOException | RuntimeException e) {
            LogFileUtils.e(TAG, "connect failed: " + e);
            // A socket that was created but failed to connect is closed here, so it is not left
            // open.
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException ignored) {
                }
            }
            outputStream = null;
            inputStream = null;
            return false;
        }
    }

    @Override
    public void close() {
        // The fields are cleared before the socket is closed, so a getter called meanwhile gets
        // null rather than a stream that is shutting down.
        BluetoothSocket oldSocket = socket;
        socket = null;
        outputStream = null;
        inputStream = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                LogFileUtils.e(TAG, "close failed: " + e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket current = socket;
        // True only while a socket is stored and the socket itself reports connected.
        return current != null && current.isConnected();
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }
}
