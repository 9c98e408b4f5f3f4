/*
 * Callbacks a printer driver fires for connection changes, scanned devices with signal strength,
 * scan start and stop, send results, print completion and incoming data.
 */
package io.aldemex.uniplugin.lp.abs;

import android.bluetooth.BluetoothDevice;

public interface LpUtilListener {
    void onConnecting(BluetoothDevice device);
    void onConnected();
    void onDisConnecting(BluetoothDevice device);
    void onDisConnected();
    void onScanDevices(BluetoothDevice device, int rssi);
    void onLeScanStart();
    void onLeScanStop();
    void sendDataStatue(boolean isSuccess);
    void printComplete(boolean isSuccess, int index, int errorCode);
    void onReceiveData(String action, byte[] data);
}
