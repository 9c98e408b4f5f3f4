/*
 * Test stand-in for the firmware of a type-99 engine printer (names B11-…, B50-…, U..-…, S.-/T.-…,
 * JC-M90-…): answers the packets of the SDK's BluetoothPrinter engine over SPP, in the frame layout,
 * command codes and value formats of com.melbebex.www.jcprintersdk.Packet, and prints the images of
 * com.dothantech.printer.BitmapConverter.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.AddressTypes;
import com.melbebex.www.jcprintersdk.Packet;
import com.melbebex.www.jcprintersdk.PacketParser;
import com.melbebex.www.jcprintersdk.ResponsePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Each received frame is a command; a query (no payload) is answered with one frame of the same
 * command, a setting with a payload is stored silently, the image commands build a page that is
 * saved through PrintedLabels at CMD_PAGE_END.
 * <p>
 * Options (constructor) and changes (set), all optional:
 * name ("B11-12345678"), mac (its own address "AA:BB:..", listed in the 0x7D reply; none listed when
 * absent), deviceType (1), firmware ("2.4", sent as the byte 0x24), hardware ("1.0"), serial (the
 * digits of the name), dpi (203), width (head width in dots, 384), density (7), speed (2), gapType (2),
 * gapLength (0.1 mm, 30), motorMode (0), autoPowerOff (minutes, 15), language (0), model / vendor /
 * firmwareText (texts of 0x52 / 0x57 / 0x59), systemInfo, manufactureInfo (0x79 'S' / 'D'),
 * status (print status of 0x70: 0 ready, 1/2 printing, 12 cancelled, 30-41 faults such as 34 cover
 * open, 35 no paper), printerStatus (0x83, 0), capabilities (0x84, 0), freeBuffer (free receive
 * buffer in bytes, 64000), protocol (1), longInfo (answer 0x78 with the long device info; default
 * true for S./T. names, which take the info-only connect), deviceFlags (long info flags, 0).
 */
public class EnginePrinterSimulator implements PrinterSimulator {
    private static final Pattern INFO_ONLY_NAMES = Pattern.compile("^[ST]\\d-\\d{8,12}$");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final JSONObject state = new JSONObject();
    private Bitmap page;
    private int row;

    public EnginePrinterSimulator(JSONObject options) {
        state.put("name", "B11-12345678");
        state.put("deviceType", 1);
        state.put("firmware", "2.4");
        state.put("hardware", "1.0");
        state.put("dpi", 203);
        state.put("width", 384);
        state.put("density", 7);
        state.put("speed", 2);
        state.put("gapType", 2);
        state.put("gapLength", 30);
        state.put("motorMode", 0);
        state.put("autoPowerOff", 15);
        state.put("language", 0);
        state.put("model", "");
        state.put("vendor", "");
        state.put("firmwareText", "");
        state.put("systemInfo", "");
        state.put("manufactureInfo", "");
        state.put("status", 0);
        state.put("printerStatus", 0);
        state.put("capabilities", 0);
        state.put("freeBuffer", 64000);
        state.put("protocol", 1);
        state.put("deviceFlags", 0);
        if (options != null) {
            state.putAll(options);
        }
    }

    /** Changes any of the options, e.g. {"status": 34} for an open cover. */
    public synchronized void set(JSONObject changes) {
        state.putAll(changes);
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        final ByteArrayOutputStream replies = new ByteArrayOutputStream();
        PacketParser parser = new PacketParser(null);
        parser.setListener(new PacketParser.Listener() {
            @Override
            public void onPacket(ResponsePacket packet) {
                byte[] reply = answer(packet.command, packet.data);
                if (reply != null) {
                    byte[] frame = new Packet(packet.command, reply).getBytes();
                    replies.write(frame, 0, frame.length);
                }
            }
        });
        byte[] buffer = new byte[4096];
        int count;
        while ((count = fromApp.read(buffer, 0, buffer.length)) >= 0) {
            parser.feed(buffer, 0, count);
            if (replies.size() > 0) {
                toApp.write(replies.toByteArray());
                toApp.flush();
                replies.reset();
            }
        }
    }

    /** The reply payload to one command, or null for none. */
    private synchronized byte[] answer(byte command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (command) {
            case Packet.CMD_DEVICE_INFO:
                if (!longInfo()) {
                    out.write(state.getIntValue("deviceType"));
                    break;
                }
                out.write(state.getIntValue("deviceType"));
                writeBytes(out, Packet.encodeWord(0));
                out.write(2);
                writeInt(out, state.getIntValue("deviceFlags"));
                writeInt(out, state.getIntValue("protocol") << 16 | (isInfoOnly() ? 16 : 0) << 8);
                writeStr(out, serial());
                writeStr(out, state.getString("name"));
                out.write(AddressTypes.CODE_SPP);
                writeBytes(out, macBytes());
                writeShort(out, state.getIntValue("dpi"));
                writeShort(out, state.getIntValue("width"));
                out.write(firmwareByte());
                writeStr(out, state.getString("hardware"));
                out.write(14);
                out.write(5);
                out.write(3);
                break;
            case Packet.CMD_DEVICE_NAME:
                if (data.length == 0) {
                    writeStr(out, state.getString("name"));
                } else {
                    writeStr(out, state.getString(data[0] == Packet.ARG_SYSTEM_INFO ? "systemInfo" : "manufactureInfo"));
                }
                break;
            case Packet.CMD_SOFTWARE_VERSION:
                out.write(firmwareByte());
                break;
            case Packet.CMD_HARDWARE_VERSION:
                writeStr(out, state.getString("hardware"));
                break;
            case Packet.CMD_ADDRESSES:
                if (state.getString("mac") != null) {
                    out.write(AddressTypes.CODE_SPP);
                    writeBytes(out, macBytes());
                }
                break;
            case Packet.CMD_PRINT_DPI:
                writeShort(out, state.getIntValue("dpi"));
                break;
            case Packet.CMD_PRINT_WIDTH:
                writeShort(out, state.getIntValue("width"));
                break;
            case Packet.CMD_SERIAL_NUMBER:
                writeStr(out, serial());
                break;
            case Packet.CMD_DENSITY:
                return setting(data, "density", false);
            case Packet.CMD_SPEED:
                return setting(data, "speed", false);
            case Packet.CMD_GAP_TYPE:
                return setting(data, "gapType", false);
            case Packet.CMD_GAP_LENGTH:
                return setting(data, "gapLength", true);
            case Packet.CMD_MOTOR_MODE:
                return setting(data, "motorMode", false);
            case Packet.CMD_AUTO_POWER_OFF:
                return setting(data, "autoPowerOff", true);
            case Packet.CMD_LANGUAGE:
                return setting(data, "language", false);
            case Packet.CMD_MODEL_TEXT:
                writeBytes(out, state.getString("model").getBytes(UTF8));
                break;
            case Packet.CMD_VENDOR_TEXT:
                writeBytes(out, state.getString("vendor").getBytes(UTF8));
                break;
            case Packet.CMD_FIRMWARE_TEXT:
                writeBytes(out, state.getString("firmwareText").getBytes(UTF8));
                break;
            case Packet.CMD_PRINT_STATUS:
                out.write(state.getIntValue("status"));
                break;
            case Packet.CMD_HEADER:
                out.write(Packet.HEADER_DEFAULT);
                break;
            case Packet.CMD_PRINTER_STATUS:
                out.write(state.getIntValue("printerStatus"));
                break;
            case Packet.CMD_CAPABILITIES:
                writeInt(out, state.getIntValue("capabilities"));
                break;
            case Packet.CMD_BUFFER:
                writeBytes(out, Packet.encodeWord(Math.min(state.getIntValue("freeBuffer") / Packet.BUFFER_UNIT,
                        Packet.WORD3_MAX)));
                break;
            case Packet.CMD_PAGE_START:
                int width = (data[0] & 0xff) << 8 | data[1] & 0xff;
                int height = (data[2] & 0xff) << 8 | data[3] & 0xff;
                page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                page.eraseColor(Color.WHITE);
                row = 0;
                return null;
            case Packet.CMD_ROW:
                if (page != null && row < page.getHeight()) {
                    for (int x = 0; x < page.getWidth() && (x >> 3) < data.length; x++) {
                        if ((data[x >> 3] & 0x80 >> (x & 7)) != 0) {
                            page.setPixel(x, row, Color.BLACK);
                        }
                    }
                }
                row++;
                return null;
            case Packet.CMD_PAGE_END:
                if (page != null) {
                    try {
                        PrintedLabels.save(state.getString("name"), page);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    page = null;
                }
                return null;
            default:
                // CMD_STORE_SETTINGS and unknown commands: no reply.
                return null;
        }
        return out.toByteArray();
    }

    /** Query (no payload): the stored value; set: stores the value, no reply. */
    private byte[] setting(byte[] data, String key, boolean word) {
        if (data.length == 0) {
            int value = state.getIntValue(key);
            return word ? Packet.encodeWord(value) : new byte[]{(byte) value};
        }
        state.put(key, word ? new ResponsePacket((byte) 0, data).reader().readWord() : data[0] & 0xff);
        return null;
    }

    private boolean isInfoOnly() {
        return INFO_ONLY_NAMES.matcher(state.getString("name")).matches();
    }

    private boolean longInfo() {
        Boolean value = state.getBoolean("longInfo");
        return value != null ? value : isInfoOnly();
    }

    private String serial() {
        String serial = state.getString("serial");
        if (serial != null) {
            return serial;
        }
        String name = state.getString("name");
        return name.substring(name.lastIndexOf('-') + 1);
    }

    private int firmwareByte() {
        return Integer.parseInt(state.getString("firmware").replace(".", ""), 16) & 0xff;
    }

    private byte[] macBytes() {
        byte[] mac = new byte[6];
        String text = state.getString("mac");
        if (text != null) {
            String[] parts = text.split(":");
            for (int index = 0; index < 6; index++) {
                mac[index] = (byte) Integer.parseInt(parts[index], 16);
            }
        }
        return mac;
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value >> 16);
        writeShort(out, value);
    }

    private static void writeStr(ByteArrayOutputStream out, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(UTF8);
        out.write(bytes.length);
        writeBytes(out, bytes);
    }
}
