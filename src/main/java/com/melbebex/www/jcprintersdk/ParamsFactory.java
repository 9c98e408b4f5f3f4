package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * Fresh PrinterParams for a printer address.
 */
public class ParamsFactory {
    /** Empty parameters; with an address, its MAC and shown name filled in. */
    public static PrinterParams create(IDzPrinter.PrinterAddress a) {
        PrinterParams params = new PrinterParams();
        if (a != null) {
            params.deviceAddress = a.macAddress == null ? "" : a.macAddress;
            params.deviceName = a.shownName == null ? "" : a.shownName;
        }
        return params;
    }
}
