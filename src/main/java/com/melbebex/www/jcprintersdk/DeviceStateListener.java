package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

/**
 * Turns the type-99 engine's events into PrinterManager's state and callbacks. Events arrive on
 * the engine's worker thread, which has a Looper.
 * <p>
 * Print failures are reported with onAbnormalResponse: Cancelled 8, Timeout 16, Other 19, and
 * 17 for every fault the printer reports itself (voltage, head, cover, paper, ribbon).
 */
public class DeviceStateListener implements DeviceController.Listener {
    public static final int CODE_CANCELLED = 8;
    public static final int CODE_TIMEOUT = 16;
    public static final int CODE_PRINTER_FAULT = 17;
    public static final int CODE_OTHER = 19;

    private final PrinterManager pm;
    /** Labels printed since the last completed job. */
    private int printed = 0;
    /** Whether onConnectSuccess was sent for the current link and no onDisConnect since. */
    private boolean linkUp = false;

    public DeviceStateListener(PrinterManager pm) {
        this.pm = pm;
    }

    private static int failureCode(IDzPrinter.PrintFailReason reason) {
        if (reason == null) {
            return CODE_OTHER;
        }
        switch (reason) {
            case Cancelled:
                return CODE_CANCELLED;
            case Timeout:
                return CODE_TIMEOUT;
            case Other:
                return CODE_OTHER;
            default:
                return CODE_PRINTER_FAULT;
        }
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object obj) {
    }

    @Override
    public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
        switch (state) {
            case Connected:
            case Connected2:
                // Not PrinterManager.connected: the engine wakes PrinterManager.connect's wait
                // before this call, so connect may have set it already.
                if (!linkUp) {
                    linkUp = true;
                    PrinterManager.setConnected(true);
                    pm.callback.onConnectSuccess(pm.address, PrinterManager.connectionType);
                }
                break;
            case Connecting:
                // A new link; closePrinter reports no Disconnected for the previous one.
                linkUp = false;
                break;
            case Disconnected:
                if (linkUp) {
                    linkUp = false;
                    PrinterManager.setConnected(false);
                    pm.callback.onDisConnect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterAddress address, Object job, IDzPrinter.PrintProgress progress,
                                Object detail) {
        PrintCallback printCallback = pm.printCallback;
        switch (progress) {
            case Success:
                printed++;
                if (printCallback != null) {
                    printCallback.onPrintProgress(printed);
                }
                if (printed >= pm.pagesPrinted) {
                    printed = 0;
                    if (printCallback != null) {
                        printCallback.onPrintPageCompleted();
                    }
                    PrinterManager.setJobFinished(pm, true);
                }
                break;
            case Failed:
                printed = 0;
                if (printCallback != null) {
                    printCallback.onAbnormalResponse(failureCode(
                            detail instanceof IDzPrinter.PrintFailReason ? (IDzPrinter.PrintFailReason) detail : null));
                }
                PrinterManager.setJobFinished(pm, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
    }
}
