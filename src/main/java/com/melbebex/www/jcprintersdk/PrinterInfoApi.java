/*
 * Gives every query but three a default body that returns the not-supported code, so an
 * implementation writes only the queries its printer answers and must write getPrintDensity,
 * getRfidInfo and getPrinterLabelType. Every query takes the link's output and input streams and a
 * Callback as arguments. Text queries return the codes as strings, so callers compare them with
 * equals, not as numbers.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A printer's query handler. -2 (or "-2") means the printer does not support the query, -1 (or
 * "-1") that it did not answer.
 */
public interface PrinterInfoApi {
    /**
     * The default marks the query unsupported; -1 stays for a printer that did not answer.
     */
    default int getPaperState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * No default body, so each implementation decides what an unsupported density query returns.
     */
    int getPrintDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * Returns "-2" as text, so a version string and the error codes share one return type.
     */
    default String getProtocolVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    default int getPrintedPageCount(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int getRemainingPaper(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default String getPrinterName(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    default String getFirmwareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    default int getBatteryLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int getPrinterSetting(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int getPrinterInfo(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * Keys RfidUuid, RfidBarCode, RfidBatchSerialNumber (String) and RfidAllPaperMetres,
     * RfidUsedPaperMetres, RfidConsumablesType, RfidDefaultState (Integer).
     */
    HashMap<String, Object> getRfidInfo(OutputStream outputStream, InputStream inputStream, Callback callback, String version);

    default int getPrinterHeaderType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * Takes version first, unlike the other queries; the default reports the check as unsupported.
     */
    default int checkRfidVersion(String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * Abstract, like getPrintDensity.
     */
    int getPrinterLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    default String getPrinterVersionNumber(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    default int getPrinterMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default String getPrinterSoftVersionNumber(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    default int getPrinterStatus(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default String getPrinterHardwareVersionNumber(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-2";
    }

    /**
     * Returns an int, not a boolean, so -2 and -1 can be told apart from a real answer.
     */
    default int isExistMaterialRfid(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }
}
