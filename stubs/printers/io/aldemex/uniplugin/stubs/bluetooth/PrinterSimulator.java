/*
 * Test stand-in: the firmware side of one Bluetooth printer, i.e. what a real printer does with the
 * bytes of an RFCOMM (SPP) link. Each protocol family (binary stream, text command, type-99
 * packets, type-199 socket) implements it; SimulatedBluetooth runs it per connection.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves one connection of a declared printer. Called on its own thread each time the app
 * connects a socket to the printer; one instance serves every connection of its printer.
 */
public interface PrinterSimulator {

    /**
     * Reads the app's bytes from {@code fromApp} and writes the printer's answers to {@code toApp}
     * until the link ends. {@code fromApp.read} returns -1 once the app closed its socket (or the
     * printer was dropped); writing after that throws IOException. Returning or throwing ends the
     * link from the printer side.
     */
    void serve(InputStream fromApp, OutputStream toApp) throws IOException;
}
