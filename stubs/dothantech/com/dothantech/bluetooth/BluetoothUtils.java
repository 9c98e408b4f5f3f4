/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.bluetooth.BluetoothUtils); called members only.
 */
package com.dothantech.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dothantech.printer.IDzPrinter;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Bluetooth helpers of the type-99 printer engine.
 */
public class BluetoothUtils {
    /** What a model name tells about the printer. */
    public static class DeviceInfo {
        /** Command series: 0 = full query set, 16 = info query only (see parseDeviceInfo). */
        public int series;
        public int protocol;
        public int dpi;
        public String pinCode;

        public DeviceInfo() {
        }
    }

    public enum DeviceType {
        None,
        LSPP,
        SPP,
        BLE,
        Dual
    }

    /** Default print resolution of every printer family here. */
    public static final int DEFAULT_DPI = 203;

    /** Name families of the type-99 printers (the same patterns PrinterManager selects them by). */
    private static final String[] NAME_PATTERNS = {
            "^B[1]{2}[a-zA-Z]?-\\d{8,12}$",
            "^B[5][0][a-zA-Z]?-\\d{8,12}$",
            "^U\\d{2}[a-zA-Z]?-\\d{8,12}$",
            "^[ST]\\d-\\d{8,12}$",
            "^JC-M[9][0]-\\d{8,12}$"
    };

    /** The family whose printers take the info-only connect (series 16). */
    private static final String SERIES16_PATTERN = "^[ST]\\d-\\d{8,12}$";

    /** A MAC ("AA:BB:...") gives that device, anything else the bonded device of that name. */
    public static IDzPrinter.PrinterAddress parseAddress(String macOrName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (macOrName == null || adapter == null) {
            return null;
        }
        BluetoothDevice device = null;
        try {
            String mac = macOrName.trim().toUpperCase(Locale.US);
            if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                device = adapter.getRemoteDevice(mac);
            } else {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice candidate : bonded) {
                        if (macOrName.equals(candidate.getName())) {
                            device = candidate;
                            break;
                        }
                    }
                }
            }
            if (device == null) {
                return null;
            }
            IDzPrinter.AddressType type;
            switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_LE:
                    type = IDzPrinter.AddressType.BLE;
                    break;
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    type = IDzPrinter.AddressType.DUAL;
                    break;
                default:
                    type = IDzPrinter.AddressType.SPP;
                    break;
            }
            return new IDzPrinter.PrinterAddress(device.getName(), getAddress(device), type);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** BluetoothDevice.BOND_NONE (10) when unknown. */
    public static int getBondState(String mac) {
        try {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getBondState();
        } catch (Throwable e) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    public static String getAddress(BluetoothDevice device) {
        if (device == null || device.getAddress() == null) {
            return null;
        }
        return device.getAddress().toUpperCase(Locale.US);
    }

    public static void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Every family prints at DEFAULT_DPI, needs no PIN and leaves the protocol to the printer's
     * own report; the "S"/"T" family uses series 16, the others series 0.
     */
    public static void parseDeviceInfo(String name, DeviceInfo out) {
        out.series = name != null && Pattern.compile(SERIES16_PATTERN, Pattern.CASE_INSENSITIVE).matcher(name).find()
                ? 16 : 0;
        out.protocol = 0;
        out.dpi = DEFAULT_DPI;
        out.pinCode = "";
    }

    /** Null for a malformed MAC. */
    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String mac) {
        try {
            return adapter.getRemoteDevice(mac);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void setPin(BluetoothDevice device, String pin) {
        try {
            device.setPin(pin.getBytes("UTF-8"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isPrinter(BluetoothDevice device) {
        return device != null && detectType(device.getName(), true, null) != DeviceType.None;
    }

    /** The bonded device's name, else the name the adapter knows, else null. */
    public static String getDeviceName(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mac == null || adapter == null) {
            return null;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    if (mac.equalsIgnoreCase(device.getAddress())) {
                        return device.getName();
                    }
                }
            }
            return adapter.getRemoteDevice(mac.toUpperCase(Locale.US)).getName();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The link type of a printer family from its name: SPP for every known family, otherwise
     * defaultType (None when null).
     */
    public static DeviceType detectType(String name, boolean ignoreCase, DeviceType defaultType) {
        if (name != null) {
            for (String pattern : NAME_PATTERNS) {
                if (Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(name).find()) {
                    return DeviceType.SPP;
                }
            }
        }
        return defaultType == null ? DeviceType.None : defaultType;
    }
}
