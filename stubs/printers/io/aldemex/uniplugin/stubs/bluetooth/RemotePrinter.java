/*
 * Test stand-in for a physical Bluetooth printer within the phone's range: its name, MAC address,
 * class of device, bond state with the phone, power switch and firmware (a PrinterSimulator).
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/** A printer declared with SimulatedBluetooth.addPrinter; its state is guarded by SimulatedBluetooth.class. */
public final class RemotePrinter {

    final String name;
    final String mac;
    final int deviceClass;
    final PrinterSimulator simulator;
    int bondState;
    boolean powered = true;
    final List<Link> links = new ArrayList<>();
    volatile Throwable simulatorError;

    RemotePrinter(String name, String mac, boolean bonded, int deviceClass, PrinterSimulator simulator) {
        this.name = name;
        this.mac = mac;
        this.bondState = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        this.deviceClass = deviceClass;
        this.simulator = simulator;
    }

    /** BOND_NONE, BOND_BONDING or BOND_BONDED. */
    public int getBondState() {
        synchronized (SimulatedBluetooth.class) {
            return bondState;
        }
    }

    /** The phone's BluetoothDevice object for this printer. */
    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** True while at least one socket link to this printer is open (ACL link up). */
    public boolean isConnected() {
        synchronized (SimulatedBluetooth.class) {
            return !links.isEmpty();
        }
    }

    /**
     * Switches the printer on or off. Off drops its links (the app's reads fail, ACL_DISCONNECTED
     * is sent), makes connects and pairing fail and hides it from discovery.
     */
    public void setPowered(boolean on) {
        synchronized (SimulatedBluetooth.class) {
            powered = on;
        }
        if (!on) {
            dropLinks();
        }
    }

    /** Ends every open link from the printer side, as if the printer hung up. */
    public void dropLinks() {
        List<Link> open;
        synchronized (SimulatedBluetooth.class) {
            open = new ArrayList<>(links);
        }
        for (Link link : open) {
            link.close();
        }
    }

    /**
     * The last exception the simulator threw while its link was still open (a simulator fault;
     * the IOException of a link that already ended does not count), or null.
     */
    public Throwable getSimulatorError() {
        return simulatorError;
    }
}
