/*
 * A Runnable that, when run, calls the printer's releaseWakeLock with true.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Releases the printer's wake lock.
 */
public class WakeLockReleaser implements Runnable {
    private final BluetoothPrinter printer;

    public WakeLockReleaser(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        printer.releaseWakeLock(true);
    }
}
