/*
 * A StateMachine with no logic of its own: every event, together with the current state, goes to
 * BluetoothPrinter.onBondFsmEvent.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The printer's adapter, bonding and discovery machine.
 */
public class BondFsm extends StateMachine {
    private final BluetoothPrinter printer;

    public BondFsm(BluetoothPrinter printer, String name) {
        super(printer, name);
        this.printer = printer;
    }

    @Override
    protected int onEvent(int state, int event, int arg, Object obj) {
        return printer.onBondFsmEvent(state, event, arg, obj);
    }
}
