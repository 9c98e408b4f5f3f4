package com.melbebex.www.jcprintersdk;

/**
 * The handlers that serve one printer type.
 */
public interface PrinterDelegate {
    PrintOperations getPrintJobHandler();

    PrinterSettingApi getSettingHandler();

    PrinterInfoApi getInfoHandler();
}
