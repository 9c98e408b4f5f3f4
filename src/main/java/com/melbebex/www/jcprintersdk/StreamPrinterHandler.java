/*
 * Each query sends one GET through DataSend.getParameter and decodes the returned bytes: null
 * becomes -1, an empty array becomes -2, and anything else becomes a big-endian int, a
 * "major.minor" text, a UTF-8 name or a parsed RFID record. Each setting passes its value straight
 * to DataSend.setParameter and returns that result unchanged. The class keeps no state apart from
 * its single lazily created instance, so each call depends only on the streams it is given.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Queries and settings of the binary stream printers (types 1, 2, 3, 4, 6) over GET and SET
 * frames (DataGenerator). Queries answer -1 / "-1" when the printer does not reply and -2 / "-2"
 * when it does not support the query; settings answer 0 applied, -1 refused or no reply, -2 not
 * supported.
 */
public class StreamPrinterHandler implements PrinterInfoApi, PrinterSettingApi {
    /**
     * Volatile, so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile StreamPrinterHandler instance;

    public static StreamPrinterHandler getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (StreamPrinterHandler.class) {
                if (instance == null) {
                    instance = new StreamPrinterHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public int getPaperState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_PAPER_STATE);
    }

    @Override
    public int getPrintDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_DENSITY);
    }

    @Override
    public String getProtocolVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getVersion(outputStream, inputStream, DataGenerator.PARAM_PROTOCOL_VERSION);
    }

    @Override
    public int getPrintedPageCount(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_PRINTED_COUNT);
    }

    @Override
    public int getRemainingPaper(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_REMAINING_PAPER);
    }

    @Override
    public String getPrinterName(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] value = DataSend.getParameter(outputStream, inputStream, DataGenerator.PARAM_NAME);
        // An empty reply means not supported; otherwise the bytes are read as UTF-8, so 0x41 0x42
        // gives "AB".
        return value == null ? "-1" : value.length == 0 ? "-2" : new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public String getFirmwareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getVersion(outputStream, inputStream, DataGenerator.PARAM_FIRMWARE_VERSION);
    }

    @Override
    public int getBatteryLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_BATTERY);
    }

    @Override
    public int getPrinterSetting(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_PRINTER_SETTING);
    }

    @Override
    public int getPrinterInfo(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_PRINTER_INFO);
    }

    /**
     * The tag of the loaded consumable. When it cannot be read (no reply, not supported, no tag)
     * the two metre keys are left out and the texts are empty; version is not used.
     */
    @Override
    public HashMap<String, Object> getRfidInfo(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        HashMap<String, Object> values = new HashMap<>(7);
        values.put("RfidUuid", "");
        values.put("RfidBarCode", "");
        values.put("RfidBatchSerialNumber", "");
        byte[] value = DataSend.getParameter(outputStream, inputStream, DataGenerator.PARAM_RFID);
        // These two keys stay at -1 on no reply or -2 otherwise unless parsing succeeds; a
        // non-empty but unparseable value therefore also gives -2.
        int unread = value == null ? -1 : -2;
        values.put("RfidConsumablesType", unread);
        values.put("RfidDefaultState", unread);
        if (value == null || value.length == 0) {
            return values;
        }
        try {
            // The layout is three texts, each one length byte then that many bytes, followed by
            // four 4-byte ints. For example, with text lengths 2, 1 and 0, at ends at 6, and the
            // value must hold at least 22 bytes.
            int at = 0;
            byte[][] texts = new byte[3][];
            for (int i = 0; i < texts.length; i++) {
                int length = value[at++] & 0xFF;
                // copyOfRange pads with zeros rather than throwing when a length runs past the
                // end; the resulting oversized at is caught by the check below.
                texts[i] = Arrays.copyOfRange(value, at, at + length);
                at += length;
            }
            // The 16 bytes are the two metre counts, the consumable type and the default state.
            // When they are missing, only the defaults are returned and the texts stay empty.
            if (at + 16 > value.length) {
                return values;
            }
            StringBuilder uuid = new StringBuilder();
            for (byte b : texts[0]) {
                // Each byte becomes two upper-case hex digits, so 0x0A 0xFF gives "0AFF".
                uuid.append(String.format("%02X", b & 0xFF));
            }
            values.put("RfidUuid", uuid.toString());
            values.put("RfidBarCode", new String(texts[1], StandardCharsets.UTF_8));
            values.put("RfidBatchSerialNumber", new String(texts[2], StandardCharsets.UTF_8));
            values.put("RfidAllPaperMetres", toInt(value, at, 4));
            values.put("RfidUsedPaperMetres", toInt(value, at + 4, 4));
            values.put("RfidConsumablesType", toInt(value, at + 8, 4));
            values.put("RfidDefaultState", toInt(value, at + 12, 4));
        } catch (IndexOutOfBoundsException e) {
            LogFileUtils.e("StreamPrinterHandler", "bad RFID value: " + ByteUtil.toHexLog(value));
        }
        return values;
    }

    @Override
    public int getPrinterLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_LABEL_TYPE);
    }

    /**
     * firmwareVersion is not used.
     */
    @Override
    public int setPrintSpeed(int speed, String firmwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_SPEED, speed);
    }

    /**
     * Same setting as setLabelType.
     */
    @Override
    public int setPaperType(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_LABEL_TYPE, type);
    }

    @Override
    public int setPaperOffset(int offset, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_PAPER_OFFSET, offset);
    }

    @Override
    public int getPrinterState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return getInt(outputStream, inputStream, DataGenerator.PARAM_PRINTER_STATUS);
    }

    /**
     * A negative density (no density chosen) sends nothing and answers -1. protocolVersion is not
     * used.
     */
    @Override
    public int setPrintDensity(String protocolVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (density < 0) {
            return -1;
        }
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_DENSITY, density);
    }

    /**
     * firmwareVersion is not used.
     */
    @Override
    public int setLabelType(int labelType, String firmwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_LABEL_TYPE, labelType);
    }

    @Override
    public int setLabelGap(int gap, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_LABEL_GAP, gap);
    }

    @Override
    public int setPrinterParameter(int parameter, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setParameter(outputStream, inputStream, DataGenerator.PARAM_PRINTER_PARAMETER, parameter);
    }

    private static int getInt(OutputStream outputStream, InputStream inputStream, byte param) {
        byte[] value = DataSend.getParameter(outputStream, inputStream, param);
        // At most the first 4 bytes are read, high byte first; for example, 0x01 0x2C gives 300.
        // Because the array is non-empty here, count is at least 1.
        return value == null ? -1 : value.length == 0 ? -2 : toInt(value, 0, Math.min(value.length, 4));
    }

    /**
     * "major.minor" from a two-byte version value.
     */
    private static String getVersion(OutputStream outputStream, InputStream inputStream, byte param) {
        byte[] value = DataSend.getParameter(outputStream, inputStream, param);
        if (value == null || value.length < 2) {
            // A one-byte reply gives "-1", the same as no reply; only an empty reply gives "-2".
            return value != null && value.length == 0 ? "-2" : "-1";
        }
        // Both bytes are read unsigned, so 0x03 0x0A gives "3.10".
        return (value[0] & 0xFF) + "." + (value[1] & 0xFF);
    }

    /**
     * count (1..4) bytes from offset, high first; signed only when count is 4.
     */
    private static int toInt(byte[] bytes, int offset, int count) {
        // With 4 bytes the first byte keeps its sign, because all 32 bits are filled (0x80 0x00
        // 0x00 0x00 is negative). Shorter counts mask the first byte, so the result is never
        // negative (a single 0x80 gives 128).
        int value = count == 4 ? bytes[offset] : bytes[offset] & 0xFF;
        for (int i = 1; i < count; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
