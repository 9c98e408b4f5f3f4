package com.melbebex.www.jcprintersdk;

/**
 * Parser listener of the series-513 printers: every frame goes to the printer's onResponse.
 */
public class ResultCallbackFactory implements PacketParser.Listener {
    private final BluetoothPrinter printer;

    public ResultCallbackFactory(BluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onPacket(ResponsePacket packet) {
        printer.onResponse(packet);
    }
}
