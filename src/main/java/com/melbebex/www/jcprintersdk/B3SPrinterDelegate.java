package com.melbebex.www.jcprintersdk;

/**
 * Type 3 over Bluetooth (heartbeat): PrintJobController prints, StreamPrinterHandler answers queries and settings.
 */
public class B3SPrinterDelegate implements PrinterDelegate {
    @Override
    public PrintOperations getPrintJobHandler() {
        return PrintJobController.getInstance();
    }

    @Override
    public PrinterSettingApi getSettingHandler() {
        return StreamPrinterHandler.getInstance();
    }

    @Override
    public PrinterInfoApi getInfoHandler() {
        return StreamPrinterHandler.getInstance();
    }
}
