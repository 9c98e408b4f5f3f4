/*
 * Test stand-in (Robolectric shadow) for android.bluetooth.BluetoothAdapter: on/off state, bonded
 * devices and classic discovery come from SimulatedBluetooth; everything else is Robolectric's
 * ShadowBluetoothAdapter.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowSimBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean isEnabled() {
        return SimulatedBluetooth.isEnabled();
    }

    @Implementation
    @Override
    protected boolean enable() {
        // Unlike Android, where enable() only starts switching Bluetooth on, isEnabled() turns
        // true here before enable() returns, and the state broadcasts follow later on the main
        // looper.
        SimulatedBluetooth.setEnabled(true);
        return true;
    }

    /** The bonded declared printers (empty while Bluetooth is off). */
    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String mac : SimulatedBluetooth.bondedMacs()) {
            devices.add(getRemoteDevice(mac));
        }
        return Collections.unmodifiableSet(devices);
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        return SimulatedBluetooth.startDiscovery();
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        return SimulatedBluetooth.cancelDiscovery();
    }

    @Implementation
    @Override
    protected boolean isDiscovering() {
        return SimulatedBluetooth.isDiscovering();
    }
}
