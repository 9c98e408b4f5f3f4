/*
 * Process-wide entry point wrapping one PrinterManager for connecting, disconnecting, laying out a
 * page and submitting it. Each drawing call reads PrinterManager.printerDelegate when it runs.
 * With a delegate, millimetre values and the manager's canvas go to its print handler. Otherwise,
 * for canvas types, every length is converted with mmToDots and drawn by CommonDraw. startJob
 * hands size and rotation to pm.startPage before the page calls read pm.canvas, pm.width,
 * pm.height and pm.rotation. On a canvas printer, endPage leaves the rendered page in pm.bitmap.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dothantech.common.AppContext;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

/**
 * Facade of the SDK over one PrinterManager. Lengths are in millimetres. Drawing goes to the
 * connected printer's print handler; types 99 and 199 have none and draw on the manager's canvas
 * in dots. With no printer the drawing calls do nothing.
 */
public class JCAPI {
    /**
     * Set by the first getInstance and never cleared here, so its PrinterManager lives as long as
     * the process.
     */
    private static JCAPI instance;

    private final PrinterManager pm;

    private JCAPI(Callback callback) {
        pm = new PrinterManager(callback);
    }

    /**
     * One instance for the process; a later call only replaces the connection callback.
     */
    public static synchronized JCAPI getInstance(Callback callback) {
        // The first caller's callback goes into the PrinterManager constructor. After that, the
        // most recent caller's callback receives connection events.
        if (instance == null) {
            instance = new JCAPI(callback);
        } else {
            instance.pm.callback = callback;
        }
        return instance;
    }

    /**
     * @param type 0 Bluetooth, 1 WiFi
     */
    public int openPrinterByAddress(Application application, String address, int type) {
        // The global context is set before pm.connect runs; the returned int is whatever
        // pm.connect reports.
        AppContext.setContext(application);
        return pm.connect(application, address, type);
    }

    public void close() {
        pm.disconnect();
    }

    public void startJob(double width, double height, int orientation) {
        // Width and height stay in millimetres here; only the orientation is mapped by
        // pm.normalizeRotation before reaching pm.startPage.
        pm.startPage(width, height, pm.normalizeRotation(orientation), 0, 0, 0, 0);
    }

    public void startPage() {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        // The delegate is copied to a local, so the check and the call use the same value even if
        // the static field changes meanwhile.
        if (delegate != null) {
            delegate.getPrintJobHandler().startPage(pm.canvas, pm.rotation);
        } else if (isCanvasPrinter()) {
            CommonDraw.startPage(pm.canvas, pm.width, pm.height, pm.rotation);
        }
    }

    public void drawText(String text, double x, double y, double width, double height, double fontSize, double letterSpacing,
                         float lineSpacing, byte align, int rotation, int style, boolean autoWrap, Typeface typeface) {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().drawText(pm.canvas, text, x, y, width, height, fontSize, letterSpacing, lineSpacing,
                    align, rotation, style, autoWrap, typeface);
        } else if (isCanvasPrinter()) {
            // The delegate path takes millimetres, while this path converts every length, font
            // size and letter spacing included, to dots. lineSpacing, align, rotation and style
            // pass through unchanged.
            CommonDraw.drawText(pm.canvas, text, pm.mmToDots(x), pm.mmToDots(y), pm.mmToDots(width), pm.mmToDots(height),
                    pm.mmToDots(fontSize), pm.mmToDots(letterSpacing), lineSpacing, align, rotation, style, autoWrap, typeface);
        }
    }

    public void drawLine(double x1, double y1, double x2, double y2, double lineWidth, int type) {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().drawLine(pm.canvas, x1, y1, x2, y2, lineWidth, type);
        } else if (isCanvasPrinter()) {
            CommonDraw.drawLine(pm.canvas, pm.mmToDots(x1), pm.mmToDots(y1), pm.mmToDots(x2), pm.mmToDots(y2),
                    pm.mmToDots(lineWidth), type);
        }
    }

    public void drawBarCode(String content, int type, double x, double y, double width, double height, double textSize,
                            double textHeight, int textPosition, int rotation) {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().drawBarCode(pm.canvas, content, type, x, y, width, height, textSize, textHeight,
                    textPosition, rotation);
        } else if (isCanvasPrinter()) {
            // Unlike the other canvas draw calls, the barcode also receives the page size pm.width
            // and pm.height.
            CommonDraw.drawBarCode(pm.canvas, content, type, pm.mmToDots(x), pm.mmToDots(y), pm.mmToDots(width),
                    pm.mmToDots(height), pm.mmToDots(textSize), pm.mmToDots(textHeight), textPosition, rotation, pm.width, pm.height);
        }
    }

    public void drawQrCode(String content, double x, double y, double width, int rotation) {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().drawQrCode(pm.canvas, content, x, y, width, rotation);
        } else if (isCanvasPrinter()) {
            CommonDraw.drawQrCode(pm.canvas, content, pm.mmToDots(x), pm.mmToDots(y), pm.mmToDots(width), rotation);
        }
    }

    public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height, int rotation) {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().drawBitmap(pm.canvas, bitmap, x, y, width, height, rotation);
        } else if (isCanvasPrinter()) {
            CommonDraw.drawBitmap(pm.canvas, bitmap, pm.mmToDots(x), pm.mmToDots(y), pm.mmToDots(width), pm.mmToDots(height), rotation);
        }
    }

    public void endPage() {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate != null) {
            delegate.getPrintJobHandler().endPage(pm.rotation);
        } else if (isCanvasPrinter()) {
            // Assigned, not appended, so a second endPage without a new page replaces the earlier
            // bitmap.
            pm.bitmap = CommonDraw.endPage(pm.width, pm.height, pm.rotation);
        }
    }

    /**
     * @param paperType 1 gap, 2 black mark, 3 continuous, 4 hole, 5 transparent
     */
    public void commitJob(int copies, int paperType, int density, PrintCallback callback) {
        // The PrintCallback given here is the job's own channel, separate from the connection
        // callback passed to getInstance.
        pm.submitPrint(copies, paperType, density, callback);
    }

    public boolean endJob() {
        return pm.endJob();
    }

    /**
     * The printer's label type; -2 when its type does not report one, -1 when not connected.
     */
    public int getLabelType() {
        PrinterDelegate delegate = PrinterManager.printerDelegate;
        if (delegate == null) {
            // Checked before the connection, so a missing delegate gives -2 even when nothing is
            // connected.
            return -2;
        }
        if (!pm.isConnectionReady()) {
            return -1;
        }
        // Pauses the heartbeat so its polls do not share the streams with this query.
        HeartbeatController.getInstance().enabled = false;
        PrinterConnection connection = PrinterManager.protocolDelegate;
        // Blocks the caller while the query uses the protocol connection's streams; pm.callback is
        // passed along for the handler's reports.
        int labelType = delegate.getInfoHandler().getPrinterLabelType(connection.getOutputStream(), connection.getInputStream(), pm.callback);
        HeartbeatController.getInstance().enabled = true;
        return labelType;
    }

    /**
     * Types 99 and 199 draw on the manager's own canvas.
     */
    private static boolean isCanvasPrinter() {
        return PrinterManager.printerType == 99 || PrinterManager.printerType == 199;
    }
}
