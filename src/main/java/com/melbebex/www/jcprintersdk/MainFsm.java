package com.melbebex.www.jcprintersdk;

/**
 * The printer's connection and job machine; events no state takes go on to the bond machine.
 */
public class MainFsm extends StateMachine {
    private final BluetoothPrinter printer;

    public MainFsm(BluetoothPrinter printer, String name) {
        super(printer, name);
        this.printer = printer;
    }

    @Override
    protected int onEvent(int state, int event, int arg, Object obj) {
        return printer.onMainFsmEvent(state, event, arg, obj);
    }

    @Override
    protected int onUnhandled(int event, int arg, Object obj) {
        return printer.forwardToBondFsm(event, arg, obj);
    }
}
