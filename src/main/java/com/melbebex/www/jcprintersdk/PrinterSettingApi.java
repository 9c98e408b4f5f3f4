/*
 * Leaves five setters abstract (speed, paper type, paper offset, density, label type) and gives
 * the rest a default that returns -2, unsupported. As with the query handler, each call takes the
 * link's streams and a Callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A printer's setting handler. Results: 0 done, -1 failed or read back differently, -2 not
 * supported.
 */
public interface PrinterSettingApi {
    int setPrintSpeed(int speed, String firmwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPaperType(int type, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPaperOffset(int offset, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * A read placed on the setting handler; its default also returns -2.
     */
    default int getPrinterState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * Unlike the other setters, the version argument comes before the value here.
     */
    int setPrintDensity(String protocolVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * labelType: 1 gap, 2 black mark, 3 continuous, 4 hole, 5 transparent.
     */
    int setLabelType(int labelType, String firmwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback);

    default int setLabelGap(int gap, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int setPrinterParameter(int parameter, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int reset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * Rotation and sizes arrive as strings, not numbers.
     */
    default int setLabelSize(String rotate, String width, String height, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    /**
     * direction is an int while rotate stays a string, as in setLabelSize.
     */
    default int setPrintDirection(int direction, String rotate, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }

    default int setCutterMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -2;
    }
}
