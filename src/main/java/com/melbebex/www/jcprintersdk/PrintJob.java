package com.melbebex.www.jcprintersdk;

/**
 * A job for BluetoothPrinter.printJob.
 */
public interface PrintJob {
}
