/*
 * Delegate for text-command printers. Printing goes to the shared CanvasPrinter instance, fetched
 * on every call, while queries and settings use handlers created once per delegate.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Type 299: text command printers.
 */
public class LabelGoPrinterDelegate implements PrinterDelegate {
    private final PrinterInfoApi infoHandler = new PrinterInfoQuery();
    private final PrinterSettingApi settingHandler = new PrinterSettingSender();

    @Override
    public PrintOperations getPrintJobHandler() {
        return CanvasPrinter.Companion.getInstance();
    }

    @Override
    public PrinterSettingApi getSettingHandler() {
        return settingHandler;
    }

    @Override
    public PrinterInfoApi getInfoHandler() {
        return infoHandler;
    }
}
