/*
 * Test stand-in for the phone's Bluetooth system service under Robolectric: the printers in range,
 * the adapter's on/off state, discovery, bonding and RFCOMM links, and the broadcasts the system
 * sends about them. The shadows of this package (ShadowSimBluetoothAdapter, ShadowSimBluetoothDevice,
 * ShadowSimBluetoothSocket) route android.bluetooth calls here.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares the printers a test or script works with. Call {@link #reset()} before each test.
 * Broadcasts are sent through the application context from the main looper, so a test on the
 * (paused) main looper sees them after idling it.
 */
public final class SimulatedBluetooth {

    /** Class of device of an imaging printer (major class IMAGING, minor PRINTER). */
    public static final int PRINTER_CLASS = 1664;

    /** RSSI reported with ACTION_FOUND. */
    static final short RSSI = -50;

    private static final Map<String, RemotePrinter> printers = new LinkedHashMap<>();
    private static boolean enabled = true;
    private static boolean discovering;
    private static int discoveryRun;

    private SimulatedBluetooth() {
    }

    /**
     * Forgets all printers (their links end silently), switches Bluetooth on, stops discovery and
     * grants the application the Bluetooth and location permissions.
     */
    public static void reset() {
        List<RemotePrinter> old;
        synchronized (SimulatedBluetooth.class) {
            old = new ArrayList<>(printers.values());
            printers.clear();
            enabled = true;
            discovering = false;
            discoveryRun++;
        }
        for (RemotePrinter printer : old) {
            printer.dropLinks();
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_PRIVILEGED,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Puts a powered-on printer in range.
     *
     * @param mac         upper-case address such as "00:11:22:AA:BB:CC" (as Android requires)
     * @param bonded      already paired with the phone (listed in getBondedDevices)
     * @param deviceClass class of device, {@link #PRINTER_CLASS} for a printer
     * @param sim         the printer's firmware, run once per connection
     */
    public static RemotePrinter addPrinter(String name, String mac, boolean bonded, int deviceClass,
                                           PrinterSimulator sim) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("not an upper-case Bluetooth address: " + mac);
        }
        RemotePrinter printer = new RemotePrinter(name, mac, bonded, deviceClass, sim);
        synchronized (SimulatedBluetooth.class) {
            if (printers.containsKey(mac)) {
                throw new IllegalArgumentException("printer already declared: " + mac);
            }
            printers.put(mac, printer);
        }
        return printer;
    }

    /** The declared printer with this address, or null. */
    public static synchronized RemotePrinter printer(String mac) {
        return printers.get(mac);
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Switches the phone's Bluetooth on or off with the system's ACTION_STATE_CHANGED broadcasts;
     * off also ends discovery and every link.
     */
    public static void setEnabled(boolean on) {
        List<RemotePrinter> all;
        synchronized (SimulatedBluetooth.class) {
            if (enabled == on) {
                return;
            }
            enabled = on;
            if (!on) {
                discovering = false;
                discoveryRun++;
            }
            all = new ArrayList<>(printers.values());
        }
        int from = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        int via = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        int to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        send(adapterState(via, from));
        if (!on) {
            for (RemotePrinter printer : all) {
                printer.dropLinks();
            }
        }
        send(adapterState(to, via));
    }

    private static Intent adapterState(int state, int previous) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
    }

    // ---- adapter -------------------------------------------------------------------------------

    static synchronized List<String> bondedMacs() {
        List<String> macs = new ArrayList<>();
        if (enabled) {
            for (RemotePrinter printer : printers.values()) {
                if (printer.bondState == BluetoothDevice.BOND_BONDED) {
                    macs.add(printer.mac);
                }
            }
        }
        return macs;
    }

    static synchronized boolean isDiscovering() {
        return discovering;
    }

    /**
     * DISCOVERY_STARTED, one FOUND per powered printer, then DISCOVERY_FINISHED, each step posted
     * on the main looper after the previous step's deliveries.
     */
    static synchronized boolean startDiscovery() {
        if (!enabled) {
            return false;
        }
        if (discovering) {
            return true;
        }
        discovering = true;
        final int run = ++discoveryRun;
        post(new Runnable() {
            @Override
            public void run() {
                if (!isRun(run)) {
                    return;
                }
                sendNow(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (RemotePrinter printer : inRange(run)) {
                            BluetoothDevice device = printer.device();
                            sendNow(new Intent(BluetoothDevice.ACTION_FOUND)
                                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                    .putExtra(BluetoothDevice.EXTRA_NAME, printer.name)
                                    .putExtra(BluetoothDevice.EXTRA_RSSI, RSSI)
                                    .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(printer.deviceClass)));
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (SimulatedBluetooth.class) {
                                    if (!isRun(run)) {
                                        return;
                                    }
                                    discovering = false;
                                }
                                sendNow(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                            }
                        });
                    }
                });
            }
        });
        return true;
    }

    private static synchronized boolean isRun(int run) {
        return discovering && discoveryRun == run;
    }

    private static synchronized List<RemotePrinter> inRange(int run) {
        List<RemotePrinter> found = new ArrayList<>();
        if (isRun(run)) {
            for (RemotePrinter printer : printers.values()) {
                if (printer.powered) {
                    found.add(printer);
                }
            }
        }
        return found;
    }

    static synchronized boolean cancelDiscovery() {
        if (discovering) {
            discovering = false;
            discoveryRun++;
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return enabled;
    }

    // ---- bonding -------------------------------------------------------------------------------

    /**
     * BOND_NONE → BOND_BONDING, then an ordered ACTION_PAIRING_REQUEST (PIN variant). The bond
     * completes when the app answers with setPin or setPairingConfirmation; a printer that is off
     * fails at once (back to BOND_NONE).
     */
    static boolean createBond(RemotePrinter printer) {
        boolean powered;
        synchronized (SimulatedBluetooth.class) {
            if (!enabled || printer.bondState != BluetoothDevice.BOND_NONE) {
                return false;
            }
            printer.bondState = BluetoothDevice.BOND_BONDING;
            powered = printer.powered;
        }
        // queued now, so that it is delivered before the pairing request (Robolectric gives a
        // receiver the pending result of the broadcast queued last)
        sendNow(bondState(printer, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        if (powered) {
            final Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device())
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
            post(new Runnable() {
                @Override
                public void run() {
                    RuntimeEnvironment.getApplication().sendOrderedBroadcast(request, null);
                }
            });
        } else {
            answerPairing(printer, false);
        }
        return true;
    }

    /** Ends a pending pairing: bonded when accepted, else back to BOND_NONE. */
    static boolean answerPairing(RemotePrinter printer, boolean accept) {
        int to = accept ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        synchronized (SimulatedBluetooth.class) {
            if (printer.bondState != BluetoothDevice.BOND_BONDING) {
                return false;
            }
            printer.bondState = to;
        }
        send(bondState(printer, to, BluetoothDevice.BOND_BONDING));
        return true;
    }

    private static Intent bondState(RemotePrinter printer, int state, int previous) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }

    // ---- links ---------------------------------------------------------------------------------

    /** Opens a link to a declared, powered printer and starts its simulator; else IOException. */
    static Link connect(String mac) throws IOException {
        RemotePrinter printer;
        Link link;
        boolean first;
        synchronized (SimulatedBluetooth.class) {
            printer = printers.get(mac);
            if (!enabled || printer == null || !printer.powered) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            link = new Link(printer);
            first = printer.links.isEmpty();
            printer.links.add(link);
        }
        if (first) {
            send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, printer));
        }
        link.start();
        return link;
    }

    /** Called once per link when it ends; the last link of a printer sends ACL_DISCONNECTED. */
    static void linkClosed(Link link) {
        RemotePrinter printer = link.printer;
        synchronized (SimulatedBluetooth.class) {
            if (!printer.links.remove(link) || !printer.links.isEmpty() || printers.get(printer.mac) != printer) {
                return;
            }
        }
        send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, printer));
    }

    private static Intent acl(String action, RemotePrinter printer) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device());
    }

    // ---- broadcasts ----------------------------------------------------------------------------

    /** Sends a broadcast from the main looper, as the system's deliveries arrive there. */
    static void send(final Intent intent) {
        post(new Runnable() {
            @Override
            public void run() {
                sendNow(intent);
            }
        });
    }

    private static void sendNow(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
