package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * Scheduled for printer info broadcasts (message 32), which nothing sends; it has nothing to do.
 */
public class PrinterInfoTask implements Runnable {
    public PrinterInfoTask(BluetoothPrinter printer, IDzPrinter.PrinterInfo info) {
    }

    @Override
    public void run() {
    }
}
