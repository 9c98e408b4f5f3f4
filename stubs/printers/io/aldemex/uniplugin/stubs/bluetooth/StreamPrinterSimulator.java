/*
 * Test stand-in for the firmware of a binary stream label printer (printer types 1, 2, 3, 4, 6):
 * what such a printer does with the frames of com.melbebex.www.jcprintersdk.data.DataGenerator on
 * its RFCOMM link (or on the TCP link of its WiFi variant, whose requests may carry a two-byte
 * prefix before the frame). Every answer is computed from the request and the SDK's own constants.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One simulated stream printer. Options (constructor) and changes ({@link #set}) share these keys,
 * all optional:
 * <ul>
 * <li>type (3; any other number is reported as is), busy (false: the connect request and the probe
 * get the busy reply, the heartbeat reports busy), silent (false: the connect request is not
 * answered);</li>
 * <li>name (the "name" of the options), protocolVersion ("3.0"), firmwareVersion ("2.1");</li>
 * <li>battery (80), cover (0 closed, 1 open), paper (0 present, 1 out), density (3), speed (3),
 * labelType (1), paperOffset, labelGap, printerParameter, printerSetting, printerInfo,
 * printerStatus (0), remainingPaper (100), printedCount (0);</li>
 * <li>rfid: {uuid (hex), barCode, batchSerial, allMetres, usedMetres, consumablesType, defaultState},
 * absent = no tag;</li>
 * <li>unsupported: parameter names (as above, plus paperState) that GET and SET answer as not
 * supported;</li>
 * <li>set only: fault n (0..7: the next page is answered with abnormal frame n instead of its page
 * numbers), refuse / ignore: a request name or a list of them (connect, type, heartbeat, get, set,
 * start, allowClear, pageStart, pageHeight, printTimes, cancel, blockCheck, dataCheck) whose next
 * request is refused (data 00) / not answered.</li>
 * </ul>
 * Settings are checked as a printer would: density 0..15, speed 1..5, labelType 1..5; other
 * values are refused. Each printed page is saved once through PrintedLabels.
 */
public class StreamPrinterSimulator implements PrinterSimulator {
    /** Pause before each page-number frame, and the quiet time kept around the cancel reply. */
    static final int PAGE_PACE_MS = 80;

    private static final String[] PARAMS = new String[DataGenerator.PARAM_PRINTER_PARAMETER + 1];
    private static final Map<String, Byte> REQUESTS = new HashMap<>();

    static {
        String[] names = {"density", "speed", "labelType", "paperState", "protocolVersion", "firmwareVersion",
                "printedCount", "remainingPaper", "name", "battery", "printerSetting", "printerInfo", "rfid",
                null, null, null, null, "printerStatus", null, null, "paperOffset", "labelGap", "printerParameter"};
        System.arraycopy(names, 0, PARAMS, DataGenerator.PARAM_DENSITY, names.length);
        String[] requests = {"connect", "type", "heartbeat", "get", "set", "start", "allowClear", "pageStart",
                "pageHeight", "printTimes", "cancel", "blockCheck", "dataCheck"};
        byte[] commands = {DataGenerator.CONNECT, DataGenerator.TYPE, DataGenerator.HEARTBEAT, DataGenerator.GET,
                DataGenerator.SET, DataGenerator.START, DataGenerator.ALLOW_CLEAR, DataGenerator.PAGE_START,
                DataGenerator.PAGE_HEIGHT, DataGenerator.PRINT_TIMES, DataGenerator.CANCEL,
                DataGenerator.BLOCK_CHECK, DataGenerator.DATA_CHECK};
        for (int i = 0; i < requests.length; i++) {
            REQUESTS.put(requests[i], commands[i]);
        }
    }

    private final JSONObject state = new JSONObject();
    private final Set<Byte> refused = new HashSet<>();
    private final Set<Byte> ignored = new HashSet<>();
    private final Map<Byte, Integer> received = new HashMap<>();
    private int fault = -1;
    private final List<Bitmap> pages = new ArrayList<>();

    public StreamPrinterSimulator(JSONObject options) {
        state.put("type", 3);
        state.put("name", "Printer");
        state.put("protocolVersion", "3.0");
        state.put("firmwareVersion", "2.1");
        state.put("battery", 80);
        state.put("density", 3);
        state.put("speed", 3);
        state.put("labelType", 1);
        state.put("remainingPaper", 100);
        set(options);
    }

    /** Changes the printer's state; keys as in the class comment. */
    public synchronized void set(JSONObject changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            String key = change.getKey();
            if (key.equals("fault")) {
                fault = changes.getIntValue("fault");
            } else if (key.equals("refuse") || key.equals("ignore")) {
                Object value = change.getValue();
                for (Object name : value instanceof JSONArray ? (JSONArray) value : new JSONArray().fluentAdd(value)) {
                    (key.equals("refuse") ? refused : ignored).add(REQUESTS.get(String.valueOf(name)));
                }
            } else {
                state.put(key, change.getValue());
            }
        }
    }

    /** The pages printed so far, once each whatever their copies, in order. */
    public synchronized List<Bitmap> pages() {
        return new ArrayList<>(pages);
    }

    /** How many frames with this command the printer has received so far. */
    public synchronized int received(byte cmd) {
        Integer count = received.get(cmd);
        return count == null ? 0 : count;
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        Session session = new Session(fromApp, toApp);
        try {
            byte[] frame;
            while ((frame = session.readFrame()) != null) {
                session.handle(frame);
            }
        } finally {
            session.end();
        }
    }

    private synchronized boolean once(Set<Byte> set, byte cmd) {
        return set.remove(cmd);
    }

    private synchronized int integer(String key) {
        return state.getIntValue(key);
    }

    private synchronized boolean flag(String key) {
        return state.getBooleanValue(key);
    }

    private synchronized boolean unsupported(String param) {
        JSONArray list = state.getJSONArray("unsupported");
        return param == null || (list != null && list.contains(param));
    }

    /** The value bytes of a GET; empty = not supported. */
    private synchronized byte[] value(String param) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        if (unsupported(param)) {
            return value.toByteArray();
        }
        switch (param) {
            case "protocolVersion":
            case "firmwareVersion":
                String[] parts = state.getString(param).split("\\.");
                value.write(Integer.parseInt(parts[0]));
                value.write(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
                break;
            case "name":
                byte[] name = state.getString("name").getBytes(StandardCharsets.UTF_8);
                value.write(name, 0, name.length);
                break;
            case "rfid":
                JSONObject rfid = state.getJSONObject("rfid");
                if (rfid != null) {
                    text(value, hex(rfid.getString("uuid")));
                    text(value, utf8(rfid.getString("barCode")));
                    text(value, utf8(rfid.getString("batchSerial")));
                    for (String key : new String[]{"allMetres", "usedMetres", "consumablesType", "defaultState"}) {
                        int4(value, rfid.getIntValue(key));
                    }
                }
                break;
            case "paperState":
                int4(value, integer("paper"));
                break;
            default:
                int4(value, integer(param));
        }
        return value.toByteArray();
    }

    /** Applies a SET: STATUS_OK, STATUS_REFUSED or STATUS_UNSUPPORTED. */
    private synchronized byte apply(String param, int[] values) {
        if (unsupported(param) || values.length == 0) {
            return DataGenerator.STATUS_UNSUPPORTED;
        }
        int v = values[0];
        switch (param) {
            case "density":
                return store(param, v, v >= 0 && v <= 15);
            case "speed":
                return store(param, v, v >= 1 && v <= 5);
            case "labelType":
                return store(param, v, v >= 1 && v <= 5);
            case "paperOffset":
            case "labelGap":
            case "printerParameter":
                return store(param, v, true);
            default:
                return DataGenerator.STATUS_UNSUPPORTED;
        }
    }

    private byte store(String param, int value, boolean valid) {
        if (valid) {
            state.put(param, value);
        }
        return valid ? DataGenerator.STATUS_OK : DataGenerator.STATUS_REFUSED;
    }

    private static void int4(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    private static void text(ByteArrayOutputStream out, byte[] text) {
        out.write(text.length);
        out.write(text, 0, text.length);
    }

    private static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s == null ? 0 : s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static int u16(byte[] frame) {
        return (frame[3] & 0xFF) >= 2 ? ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF) : -1;
    }

    /** One connection: its reader, the page being received and the pending page-number frames. */
    private final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final byte[] buffer = new byte[1024];
        private int position;
        private int limit;
        /** Bumped to drop the page-number frames not yet sent (cancel, end of link). */
        private int generation;
        private long lastUnsolicited;
        private boolean printing;
        private int height;
        private int copies = 1;
        private int sinceStart;
        private final TreeMap<Integer, byte[]> rows = new TreeMap<>();

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        private int read() throws IOException {
            if (position == limit) {
                limit = in.read(buffer, 0, buffer.length);
                position = 0;
                if (limit <= 0) {
                    limit = 0;
                    return -1;
                }
            }
            return buffer[position++] & 0xFF;
        }

        /** The next frame with a valid checksum (bytes before a 55 55 head are skipped); null at the end. */
        byte[] readFrame() throws IOException {
            int previous = -1;
            while (true) {
                int b = read();
                if (b < 0) {
                    return null;
                }
                if (previous != (DataGenerator.HEAD & 0xFF) || b != previous) {
                    previous = b;
                    continue;
                }
                previous = -1;
                int cmd = read();
                int length = cmd < 0 ? -1 : read();
                if (length < 0) {
                    return null;
                }
                byte[] frame = new byte[length + 7];
                frame[0] = DataGenerator.HEAD;
                frame[1] = DataGenerator.HEAD;
                frame[2] = (byte) cmd;
                frame[3] = (byte) length;
                for (int i = 4; i < frame.length; i++) {
                    int next = read();
                    if (next < 0) {
                        return null;
                    }
                    frame[i] = (byte) next;
                }
                if (frame[length + 4] == DataGenerator.checksum(frame, 2, length + 2)
                        && frame[length + 5] == DataGenerator.TAIL && frame[length + 6] == DataGenerator.TAIL) {
                    return frame;
                }
            }
        }

        void handle(byte[] frame) throws IOException {
            byte cmd = frame[2];
            synchronized (StreamPrinterSimulator.this) {
                received.put(cmd, received(cmd) + 1);
            }
            if (cmd == DataGenerator.ROW) {
                int length = (frame[3] & 0xFF) - 2;
                if (length >= 0) {
                    byte[] dots = new byte[length];
                    System.arraycopy(frame, 6, dots, 0, length);
                    rows.put(u16(frame), dots);
                }
                return;
            }
            if (once(ignored, cmd)) {
                return;
            }
            byte reply = (byte) (cmd + 1);
            if (once(refused, cmd)) {
                write(frameOf(reply, cmd == DataGenerator.GET || cmd == DataGenerator.SET
                        ? new byte[]{frame[4], DataGenerator.STATUS_REFUSED} : new byte[]{DataGenerator.STATUS_REFUSED}));
                return;
            }
            switch (cmd) {
                case DataGenerator.CONNECT:
                    if (!flag("silent")) {
                        write(frameOf(reply, flag("busy") ? DataGenerator.STATUS_BUSY : DataGenerator.STATUS_OK));
                    }
                    break;
                case DataGenerator.TYPE:
                    int type = integer("type");
                    write(frameOf(reply, DataGenerator.TYPE_RECORD, DataGenerator.TYPE_LENGTH, (byte) (type >> 8), (byte) type));
                    break;
                case DataGenerator.HEARTBEAT:
                    byte[] states = new byte[Constant.HEARTBEAT_STATES];
                    synchronized (StreamPrinterSimulator.this) {
                        states[Constant.HEARTBEAT_POWER] = (byte) integer("battery");
                        states[Constant.HEARTBEAT_CLOSING] = (byte) integer("cover");
                        states[Constant.HEARTBEAT_FREE] = (byte) (flag("busy") || printing ? 0 : 1);
                        states[Constant.HEARTBEAT_RFID] = (byte) (state.get("rfid") != null ? 1 : 0);
                        states[Constant.HEARTBEAT_PAPER] = (byte) integer("paper");
                    }
                    write(frameOf(reply, states));
                    break;
                case DataGenerator.GET: {
                    String param = param(frame);
                    byte[] value = value(param);
                    byte[] data = new byte[value.length + 1];
                    data[0] = frame[4];
                    System.arraycopy(value, 0, data, 1, value.length);
                    write(frameOf(reply, data));
                    break;
                }
                case DataGenerator.SET: {
                    int[] values = new int[((frame[3] & 0xFF) - 1) / 4];
                    for (int i = 0; i < values.length; i++) {
                        for (int k = 0; k < 4; k++) {
                            values[i] = (values[i] << 8) | (frame[5 + 4 * i + k] & 0xFF);
                        }
                    }
                    write(frameOf(reply, frame[4], apply(param(frame), values)));
                    break;
                }
                case DataGenerator.START:
                    synchronized (this) {
                        sinceStart = 0;
                    }
                    printing = true;
                    ack(reply);
                    break;
                case DataGenerator.PAGE_START:
                    rows.clear();
                    height = 0;
                    copies = 1;
                    ack(reply);
                    break;
                case DataGenerator.PAGE_HEIGHT:
                    height = u16(frame);
                    ack(reply);
                    break;
                case DataGenerator.PRINT_TIMES:
                    copies = u16(frame);
                    ack(reply);
                    break;
                case DataGenerator.ALLOW_CLEAR:
                    ack(reply);
                    break;
                case DataGenerator.BLOCK_CHECK: {
                    int first = (u16(frame) - 1) * 200;
                    int last = Math.min(first + 200, height);
                    boolean whole = first >= 0 && last > first && rows.subMap(first, last).size() == last - first;
                    write(whole ? frameOf(reply, frame[4], frame[5]) : frameOf(reply, (byte) 0, (byte) 0));
                    break;
                }
                case DataGenerator.DATA_CHECK:
                    if (frame[4] == DataGenerator.STAGE_PAGE) {
                        boolean whole = height > 0 && rows.subMap(0, height).size() == height;
                        write(frameOf(reply, whole ? DataGenerator.STAGE_PAGE : 0));
                        if (whole) {
                            printPage();
                        }
                    } else {
                        printing = false;
                        write(frameOf(reply, frame[4]));
                    }
                    break;
                case DataGenerator.CANCEL:
                    long quiet;
                    synchronized (this) {
                        generation++;
                        quiet = lastUnsolicited + PAGE_PACE_MS - System.currentTimeMillis();
                    }
                    sleep(quiet);
                    printing = false;
                    ack(reply);
                    break;
                default:
                    break;
            }
        }

        private String param(byte[] frame) {
            int id = (frame[3] & 0xFF) > 0 ? frame[4] & 0xFF : -1;
            return id > 0 && id < PARAMS.length ? PARAMS[id] : null;
        }

        /** Saves the page, then sends its page numbers (or the scripted fault), paced, on a thread of its own. */
        private void printPage() {
            final int pageFault;
            synchronized (StreamPrinterSimulator.this) {
                pageFault = fault;
                fault = -1;
            }
            if (pageFault < 0) {
                save();
            }
            final int myGeneration;
            synchronized (this) {
                myGeneration = generation;
            }
            final int count = Math.max(copies, 1);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < (pageFault < 0 ? count : 1); i++) {
                        sleep(PAGE_PACE_MS);
                        synchronized (Session.this) {
                            if (generation != myGeneration) {
                                break;
                            }
                            byte[] frame;
                            if (pageFault >= 0) {
                                frame = DataGenerator.generateAbnormalResponse(pageFault);
                            } else {
                                sinceStart++;
                                synchronized (StreamPrinterSimulator.this) {
                                    state.put("printedCount", integer("printedCount") + 1);
                                    state.put("remainingPaper", Math.max(integer("remainingPaper") - 1, 0));
                                }
                                frame = DataGenerator.generateValueInstruction(DataGenerator.PAGE_NUMBER, sinceStart);
                            }
                            try {
                                write(frame);
                            } catch (IOException e) {
                                break;
                            }
                            lastUnsolicited = System.currentTimeMillis();
                        }
                    }
                }
            }, "printer pages");
            thread.setDaemon(true);
            thread.start();
        }

        private void save() {
            int width = 0;
            for (byte[] dots : rows.values()) {
                width = Math.max(width, dots.length * 8);
            }
            if (width == 0) {
                return;
            }
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                byte[] dots = rows.get(y);
                for (int x = 0; x < width; x++) {
                    boolean black = x / 8 < dots.length && (dots[x / 8] & (0x80 >> (x & 7))) != 0;
                    pixels[y * width + x] = black ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap page = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            synchronized (StreamPrinterSimulator.this) {
                pages.add(page);
            }
            try {
                PrintedLabels.save(name(), page);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void ack(byte reply) throws IOException {
            write(frameOf(reply, DataGenerator.STATUS_OK));
        }

        private void write(byte[] frame) throws IOException {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        synchronized void end() {
            generation++;
        }
    }

    private synchronized String name() {
        return state.getString("name");
    }

    private static byte[] frameOf(byte cmd, byte... data) {
        return DataGenerator.frame(cmd, data);
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
