/*
 * Wraps a BLE discovery result as a PrinterControl.DiscoveredPrinter, adding no fields of its own.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * Discovery results reported by the BLE link.
 */
public class PrinterDiscovery {
    public static class DiscoveryResult extends PrinterControl.DiscoveredPrinter {
        public DiscoveryResult(IDzPrinter.PrinterAddress address, IDzPrinter.AddressType type, Integer rssi) {
            super(address, type, rssi);
        }
    }
}
