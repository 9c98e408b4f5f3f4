/*
 * Keeps no state of its own; every call returns the instance from the chosen handler class's
 * getInstance.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Type 6 (no heartbeat): PagePrinter prints, StreamPrinterHandler answers queries and settings.
 */
public class B3S2PrinterDelegate implements PrinterDelegate {
    @Override
    public PrintOperations getPrintJobHandler() {
        return PagePrinter.getInstance();
    }

    @Override
    public PrinterSettingApi getSettingHandler() {
        // The same StreamPrinterHandler class serves both the setting and the info interface.
        return StreamPrinterHandler.getInstance();
    }

    @Override
    public PrinterInfoApi getInfoHandler() {
        return StreamPrinterHandler.getInstance();
    }
}
