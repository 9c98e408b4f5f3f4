package com.melbebex.www.jcprintersdk;

/**
 * Receiver of the bytes a BLE link gets from the printer.
 */
public interface Callbacks {
    void onDataReceived(byte[] data);
}
