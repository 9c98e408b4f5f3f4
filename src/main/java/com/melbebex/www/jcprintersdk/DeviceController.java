package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;

import com.dothantech.bluetooth.BluetoothUtils;
import com.dothantech.printer.IDzPrinter;

import java.util.Set;

/**
 * The type-99 back end of PrinterManager: opens the BluetoothPrinter engine, lays out one label
 * bitmap per print and hands it to the engine. Outcomes arrive through the listener, on the
 * engine's worker thread.
 */
public class DeviceController {
    /** Print resolution used while the printer has not reported one. */
    public static final int DEFAULT_DPI = 203;

    public interface Listener extends IDzPrinter.PrinterListener {
    }

    /** What PrinterManager reads about the printer; empty texts while nothing is known. */
    public static class PrinterInfo {
        public String name = "";
        /** Decimal text. */
        public String protocolVersion = "";
        /** "X.Y". */
        public String firmwareVersion = "";
    }

    private final Listener listener;
    private BluetoothPrinter printer;
    private Bitmap jobBitmap;
    private double jobDotsPerMm;

    public DeviceController(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens the engine and connects to the bonded device named bluetoothName; true once it is
     * connected (the engine waits up to 4.5 s).
     */
    public boolean openPrinter(String bluetoothName) {
        BluetoothPrinter engine = (BluetoothPrinter) BluetoothPrinter.getInstance();
        printer = engine;
        if (!engine.open(null, listener)) {
            return false;
        }
        String mac = findBondedAddress(bluetoothName);
        if (mac == null) {
            return false;
        }
        return engine.connect(new IDzPrinter.PrinterAddress(bluetoothName, mac, IDzPrinter.AddressType.SPP));
    }

    private static String findBondedAddress(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (name == null || bonded == null) {
            return null;
        }
        for (BluetoothDevice device : bonded) {
            if (name.equals(device.getName())) {
                return BluetoothUtils.getAddress(device);
            }
        }
        return null;
    }

    /** Closes the engine; no Disconnected state change is reported for it. */
    public void closePrinter() {
        BluetoothPrinter engine = printer;
        printer = null;
        if (engine != null) {
            engine.close();
        }
    }

    public IDzPrinter.PrinterState getPrinterState() {
        BluetoothPrinter engine = printer;
        if (engine == null || !engine.isOpen()) {
            return IDzPrinter.PrinterState.Disconnected;
        }
        return engine.getState();
    }

    public PrinterInfo getPrinterInfo() {
        PrinterInfo info = new PrinterInfo();
        BluetoothPrinter engine = printer;
        if (engine != null) {
            PrinterParams params = engine.getParams();
            info.name = params.deviceName;
            info.firmwareVersion = params.softwareVersion;
            int protocol = engine.deviceInfo.protocol;
            info.protocolVersion = protocol > 0 ? String.valueOf(protocol) : "";
        }
        return info;
    }

    /** Starts a new white label of widthMm x heightMm at the printer's resolution. */
    public void startJob(double widthMm, double heightMm, int orientation) {
        BluetoothPrinter engine = printer;
        int dpi = engine == null ? 0 : engine.getParams().printDpi;
        jobDotsPerMm = (dpi > 0 ? dpi : DEFAULT_DPI) / 25.4;
        int width = Math.max(1, (int) Math.round(widthMm * jobDotsPerMm));
        int height = Math.max(1, (int) Math.round(heightMm * jobDotsPerMm));
        jobBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        jobBitmap.eraseColor(Color.WHITE);
    }

    /** Draws bitmap scaled into the given rectangle of the label (mm). */
    public boolean drawBitmap(Bitmap bitmap, double xMm, double yMm, double widthMm, double heightMm) {
        Bitmap job = jobBitmap;
        if (job == null || bitmap == null) {
            return false;
        }
        RectF target = new RectF((float) (xMm * jobDotsPerMm), (float) (yMm * jobDotsPerMm),
                (float) ((xMm + widthMm) * jobDotsPerMm), (float) ((yMm + heightMm) * jobDotsPerMm));
        new Canvas(job).drawBitmap(bitmap, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    /**
     * Queues the label with params (GAP_TYPE, PRINT_DENSITY, ...); true when queued. The label
     * goes to the engine as it is, so the next startJob begins a new one.
     */
    public boolean print(Bundle params) {
        BluetoothPrinter engine = printer;
        Bitmap job = jobBitmap;
        if (engine == null || job == null) {
            return false;
        }
        jobBitmap = null;
        return engine.printBitmap(job, params, null);
    }

    /** Cancels the queued and running prints. */
    public void cancel() {
        BluetoothPrinter engine = printer;
        if (engine != null) {
            engine.cancel(0x100);
        }
    }
}
