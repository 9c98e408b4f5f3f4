package com.melbebex.www.jcprintersdk;

/**
 * Type 4 (heartbeat): PrintJobController prints, StreamPrinterHandler answers queries and settings.
 * PrintJobController lays pages out at 8 dots per mm while PrinterManager counts 12 for this type.
 */
public class B50PrinterDelegate implements PrinterDelegate {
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
