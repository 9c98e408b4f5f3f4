package com.melbebex.www.jcprintersdk;

import java.io.InputStream;

/**
 * Reads an SPP socket's stream on its own thread while it is the printer's current reader. When
 * the stream ends or fails while still current, the printer closes the socket on its worker.
 */
public class SocketInputPump extends InputPump implements Runnable {
    private final BluetoothPrinter printer;
    private final InputStream input;

    public SocketInputPump(BluetoothPrinter printer, InputStream input) {
        this.printer = printer;
        this.input = input;
        this.parser = new PacketParser(printer);
        Thread thread = new Thread(this, "DzPrinter.SocketInput");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            while (printer.isCurrentReader(this)) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                if (count > 0) {
                    parser.feed(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            // An I/O failure, or a reply that could not be read: the link ends below.
            e.printStackTrace();
        }
        // On the worker, after the transition in progress: enterIdle detaches the socket while it
        // switches, and closeSocket would then neither close it nor report 9437184.
        printer.postDelayed(this::closeIfCurrent, 0L);
    }

    private void closeIfCurrent() {
        if (printer.isCurrentReader(this)) {
            printer.closeSocket();
        }
    }
}
