package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dothantech.printer.IDzPrinter;

/**
 * Public face of the type-99 printer engine (BluetoothPrinter).
 */
public interface PrinterControl {
    boolean open(Context context, IDzPrinter.PrinterListener listener);

    void close();

    boolean connect(String address);

    boolean connect(IDzPrinter.PrinterAddress address);

    boolean connectAddress(String address);

    boolean connectWithCallback(IDzPrinter.PrinterAddress address, IDzPrinter.ProgressCallback callback);

    boolean reconnect();

    /** Cancels the requests whose codes are in mask (0x100 printing, 0xFF00 every request). */
    void cancel(int mask);

    IDzPrinter.PrinterState getState();

    IDzPrinter.PrinterInfo getPrinterInfo();

    PrinterParams getParams();

    boolean printBitmap(Bitmap bitmap, Bundle params, IDzPrinter.ProgressCallback callback);

    boolean printJob(PrintJob job, Bundle params, IDzPrinter.ProgressCallback callback);

    boolean enqueueConnect(String address);

    boolean waitForState(IDzPrinter.PrinterState state, long timeout);

    boolean isOpen();

    /**
     * A listener that also hears these events, and every state change (a plain listener hears
     * only changes between Disconnected, Connecting and connected).
     */
    interface DeviceEvents extends IDzPrinter.PrinterListener {
        void notifySetParamProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress);

        void notifyDiscoveryProgress(IDzPrinter.GeneralProgress progress, Object obj);

        void notifyBondProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress);

        void notifySendDataProgress(FixedBuffer.BufferChain chain, IDzPrinter.GeneralProgress progress);

        void notifyParamChanged(IDzPrinter.PrinterAddress address, PrinterParams oldParams, PrinterParams newParams);
    }

    /** A printer found by a scan. */
    class DiscoveredPrinter {
        public final IDzPrinter.PrinterAddress address;
        public final IDzPrinter.AddressType type;
        public final Integer rssi;

        public DiscoveredPrinter(IDzPrinter.PrinterAddress address, IDzPrinter.AddressType type, Integer rssi) {
            this.address = address;
            this.type = type;
            this.rssi = rssi;
        }
    }
}
