package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * Fresh PrinterParams for a printer address.
 */
public class ParamsFactory {
    /** Empty parameters; with an address, its MAC and shown name filled in. */
    public static PrinterParams create(IDzPrinter.PrinterAddress address) {
        PrinterParams params = new PrinterParams();
        if (address != null) {
            params.deviceAddress = address.macAddress == null ? "" : address.macAddress;
            params.deviceName = address.shownName == null ? "" : address.shownName;
        }
        return params;
    }
}
