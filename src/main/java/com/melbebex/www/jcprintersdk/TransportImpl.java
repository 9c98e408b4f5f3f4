package com.melbebex.www.jcprintersdk;

/**
 * Feeds a BLE link's received bytes to its parser.
 */
public class TransportImpl implements Callbacks {
    private final BluetoothBlePrinter owner;

    public TransportImpl(BluetoothBlePrinter owner) {
        this.owner = owner;
    }

    @Override
    public void onDataReceived(byte[] data) {
        ((BleTransport) owner).parser.feed(data, 0, data.length);
    }
}
