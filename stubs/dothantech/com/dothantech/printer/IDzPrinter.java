/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.printer.IDzPrinter); called members only.
 */
package com.dothantech.printer;

import android.content.Intent;

import java.io.Serializable;

/**
 * Types shared by the type-99 printer engine and its users.
 */
public interface IDzPrinter {
    enum AddressType {
        SPP,
        BLE,
        DUAL,
        NONE;

        public static boolean isBluetooth(AddressType type) {
            return type == SPP || type == BLE || type == DUAL;
        }
    }

    /** Start and Info are intermediate; the others end a request. */
    enum GeneralProgress {
        Start,
        Success,
        /** Already done before the request. */
        Success2,
        Failed,
        Timeout,
        Cancelled,
        Info
    }

    enum PrintFailReason {
        Other,
        Cancelled,
        Timeout,
        VolTooLow,
        VolTooHigh,
        TphNotFound,
        TphTooHot,
        CoverOpened,
        No_Paper,
        TphOpened,
        No_Ribbon,
        Unmatched_Ribbon,
        TphTooCold,
        Usedup_Ribbon,
        Usedup_Ribbon2
    }

    /**
     * Detail passed with each: Connected a PrinterAddress, StartCopy and Success the copy number,
     * DataEnded the copy number, Failed a PrintFailReason.
     */
    enum PrintProgress {
        Connected,
        StartCopy,
        DataEnded,
        Success,
        Failed
    }

    enum PrinterState {
        Disconnected,
        Connecting,
        Connected,
        /** Reported when an existing connection is confirmed again; never stored. */
        Connected2,
        Printing,
        Working;

        /** Disconnected, Connecting, or Connected for every linked state. */
        public PrinterState group() {
            switch (this) {
                case Disconnected:
                case Connecting:
                    return this;
                default:
                    return Connected;
            }
        }
    }

    /** Adapter events carry a Boolean (handled), device events the PrinterAddress. */
    enum ProgressInfo {
        AdapterEnabling,
        AdapterEnabled,
        AdapterDisabled,
        DeviceUnbonded,
        DeviceBonding,
        DeviceBonded
    }

    /**
     * A printer's Bluetooth address. Two addresses are equal when their MACs are (ignoring case).
     */
    class PrinterAddress {
        public final String shownName;
        public final String name;
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.shownName = shownName;
            this.name = shownName;
            this.macAddress = macAddress;
            this.addressType = addressType;
        }

        public boolean isSameAddress(String mac) {
            return macAddress != null && macAddress.equalsIgnoreCase(mac);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PrinterAddress)) {
                return false;
            }
            String other = ((PrinterAddress) obj).macAddress;
            return macAddress == null ? other == null : macAddress.equalsIgnoreCase(other);
        }

        @Override
        public int hashCode() {
            return macAddress == null ? 0 : macAddress.toUpperCase().hashCode();
        }

        @Override
        public String toString() {
            return shownName + " (" + macAddress + ", " + addressType + ")";
        }
    }

    class PrinterInfo implements Serializable {
        public final int deviceType;
        public final String deviceName;
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String deviceAddress;
        public final int addressTypeCode;
        public final int printDpi;
        public final int printWidth;
        public final String serialNumber;
        public final String systemInfo;
        public final String manufactureInfo;
        public final int printerStatus;
        public final int capabilities;
        public final int supportedFeatures;

        public PrinterInfo(int deviceType, String deviceName, String softwareVersion, String hardwareVersion,
                           String deviceAddress, int addressTypeCode, int printDpi, int printWidth,
                           String serialNumber, String systemInfo, String manufactureInfo, int printerStatus,
                           int capabilities, int supportedFeatures) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.deviceAddress = deviceAddress;
            this.addressTypeCode = addressTypeCode;
            this.printDpi = printDpi;
            this.printWidth = printWidth;
            this.serialNumber = serialNumber;
            this.systemInfo = systemInfo;
            this.manufactureInfo = manufactureInfo;
            this.printerStatus = printerStatus;
            this.capabilities = capabilities;
            this.supportedFeatures = supportedFeatures;
        }

        /** The PrinterInfo an intent carries under this class's name, or null. */
        public static PrinterInfo fromIntent(Intent intent) {
            Object info = intent == null ? null : intent.getSerializableExtra(PrinterInfo.class.getName());
            return info instanceof PrinterInfo ? (PrinterInfo) info : null;
        }
    }

    interface ProgressCallback {
        void onProgress(GeneralProgress progress, Object obj);
    }

    interface DataCallback extends ProgressCallback {
        void onData(byte[] data);
    }

    interface PrinterListener {
        void onProgressInfo(ProgressInfo info, Object obj);

        void onStateChange(PrinterAddress address, PrinterState state);

        void onPrintProgress(PrinterAddress address, Object job, PrintProgress progress, Object detail);

        void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);
    }
}
