package com.melbebex.www.jcprintersdk;

/**
 * Type 3 over WiFi (heartbeat with the WiFi query): PrintJobController prints and
 * StreamPrinterHandler answers queries and settings, both in DataSend framing on the TCP stream.
 */
public class B3SWiFiPrinterDelegate implements PrinterDelegate {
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
