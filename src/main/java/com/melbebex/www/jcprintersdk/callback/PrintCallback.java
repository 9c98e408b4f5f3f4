package com.melbebex.www.jcprintersdk.callback;

/**
 * Print job events. onAbnormalResponse carries the error codes of the print paths (0-7 printer
 * faults, 5 no page, 8 refused, 16 not acknowledged, 17 no printer, 19 link lost, 21 paper type,
 * 22 printer busy, 24 margins, 25 consumable used up).
 */
public interface PrintCallback {
    void onPrintPageCompleted();

    void onAbnormalResponse(int code);

    void onPageNumberReceivingTimeout();

    void onPrintProgress(int progress);

    void onRibbonUsed(double usedMetres);
}
