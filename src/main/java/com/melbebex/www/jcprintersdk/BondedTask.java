/*
 * Moves the printer's bond machine back to state 16777216, passing 1 and GeneralProgress.Success
 * with the transition.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * Ends a bonding that succeeded.
 */
public class BondedTask implements Runnable {
    private final BluetoothPrinter printer;

    public BondedTask(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        printer.bondFsm.transition(16777216, 1, IDzPrinter.GeneralProgress.Success);
    }
}
