/*
 * Every getter returns a process-wide singleton rather than a field, so all instances of this
 * delegate share one print handler and one stream handler.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Type 2 (heartbeat, RFID): PrintJobController prints, StreamPrinterHandler answers queries and settings.
 */
public class M2PrinterDelegate implements PrinterDelegate {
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
