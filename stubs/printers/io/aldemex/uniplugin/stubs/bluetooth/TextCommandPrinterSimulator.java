/*
 * Test stand-in for the firmware of a type-299 text command printer (Bluetooth names RF-BHS…), the
 * device CanvasPrinter, PrinterInfoQuery and PrinterSettingSender talk to over SPP: it takes their
 * ASCII command lines (the command words of DataGeneratorWithCommand and CanvasPrinter), keeps the
 * density, speed, label type and mode, answers in the forms DataCheckWithCommand and
 * DataSendWithCommand read, rebuilds each BITMAP (bits of BitmapConverter) and saves every printed
 * label as a PNG.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.ACK;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.GET_DENSITY;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.GET_LABEL_TYPE;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.GET_MODE;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.GET_SPEED;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.GET_STATE;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.LINE_END;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.RESET;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.SET_DENSITY;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.SET_LABEL_TYPE;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.SET_MODE;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.SET_SPEED;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.STATE_REPLY;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.STATUS_SEPARATOR;
import static com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand.STATUS_START;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.BitmapConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One command per line (CR LF); BITMAP's header ends at its fifth comma and is followed by
 * bytesPerRow × rows bytes of raster, read by that count. SIZE, GAP and SET TEAR are acknowledged,
 * the state probe and the four queries answered with one line each, PRINT n with one status reply
 * per copy; everything else gets no answer. Unknown commands stop the simulator (a simulator error).
 * <p>
 * Options (constructor) and changes (set), all optional: name (label file prefix, "RF-BHS"),
 * density (0..15, 8), speed (2..5, 3), labelType (1 gap, 2 black mark, 3 continuous; 1), mode (1..2,
 * 1; answered as "RIBBON  = 0" for 1 and "RIBBON  = 1" for 2, the form the app parses), state (two
 * characters reported by the probe and the status replies, "00" ready; any other state, e.g. "03",
 * makes PRINT print nothing and answer that state with count 0 until set back to "00"), pace (ms
 * between the status replies of one PRINT, 200, so that one read of the app never takes two).
 */
public class TextCommandPrinterSimulator implements PrinterSimulator {

    private static final String[] SENSORS = {"GAP", "BLACK MARK", "CONTINUOUS"};

    private final JSONObject options = new JSONObject();
    private final JSONObject state = new JSONObject();
    private final List<File> labels = new ArrayList<>();
    private Bitmap image;

    public TextCommandPrinterSimulator(JSONObject options) {
        this.options.put("name", "RF-BHS");
        this.options.put("density", 8);
        this.options.put("speed", 3);
        this.options.put("labelType", 1);
        this.options.put("mode", 1);
        this.options.put("state", "00");
        this.options.put("pace", 200);
        if (options != null) {
            this.options.putAll(options);
        }
        state.putAll(this.options);
    }

    /** Changes any of the options, e.g. {"state": "03"} for a fault. */
    public synchronized void set(JSONObject changes) {
        state.putAll(changes);
    }

    /** The PNG files of the labels printed so far, oldest first. */
    public synchronized List<File> labels() {
        return new ArrayList<>(labels);
    }

    private synchronized int number(String key) {
        return state.getIntValue(key);
    }

    private synchronized String text(String key) {
        return state.getString(key);
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(fromApp);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int commas = 0;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                command(new String(line.toByteArray(), StandardCharsets.US_ASCII).trim(), toApp);
                line.reset();
                commas = 0;
                continue;
            }
            line.write(b);
            if (b == ',' && ++commas == 5) {
                String header = new String(line.toByteArray(), StandardCharsets.US_ASCII).trim();
                if (header.startsWith("BITMAP ")) {
                    image = readImage(header, in);
                    line.reset();
                    commas = 0;
                }
            }
        }
    }

    private void command(String command, OutputStream toApp) throws IOException {
        if (command.startsWith("SIZE ") || command.startsWith("GAP ") || command.startsWith("SET TEAR ")) {
            reply(toApp, ACK);
        } else if (command.equals(GET_STATE)) {
            reply(toApp, STATE_REPLY + text("state"));
        } else if (command.equals(GET_DENSITY)) {
            reply(toApp, String.format(Locale.ROOT, "DENSITY = %02d", number("density")));
        } else if (command.equals(GET_SPEED)) {
            reply(toApp, "SPEED = " + number("speed"));
        } else if (command.equals(GET_LABEL_TYPE)) {
            reply(toApp, "SENSOR TYPE = " + SENSORS[number("labelType") - 1]);
        } else if (command.equals(GET_MODE)) {
            reply(toApp, "RIBBON  = " + (number("mode") - 1));
        } else if (command.startsWith(SET_DENSITY)) {
            set("density", command.substring(SET_DENSITY.length()));
        } else if (command.startsWith(SET_SPEED)) {
            set("speed", command.substring(SET_SPEED.length()));
        } else if (command.startsWith(SET_LABEL_TYPE)) {
            set("labelType", command.substring(SET_LABEL_TYPE.length()));
        } else if (command.startsWith(SET_MODE)) {
            set("mode", command.substring(SET_MODE.length()));
        } else if (command.equals(RESET)) {
            synchronized (this) {
                state.putAll(options);
            }
        } else if (command.equals("CLS")) {
            image = null;
        } else if (command.startsWith("PRINT ")) {
            print(Integer.parseInt(command.substring(6).trim()), toApp);
        } else if (!command.equals("SET RESPONSE ON")) {
            throw new IllegalStateException("unknown command " + command);
        }
    }

    private synchronized void set(String key, String value) {
        state.put(key, Integer.parseInt(value.trim()));
    }

    private static void reply(OutputStream toApp, String text) throws IOException {
        toApp.write((text + LINE_END).getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    /** "BITMAP x,y,bytesPerRow,rows,mode," then the rows: high bit leftmost, BLACK_BIT black. */
    private static Bitmap readImage(String header, DataInputStream in) throws IOException {
        String[] fields = header.substring("BITMAP ".length()).split(",");
        int bytesPerRow = Integer.parseInt(fields[2].trim());
        int rows = Integer.parseInt(fields[3].trim());
        byte[] data = new byte[bytesPerRow * rows];
        in.readFully(data);
        int w = bytesPerRow * 8;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(rows, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < w; c++) {
                int bit = (data[r * bytesPerRow + c / 8] >> (7 - c % 8)) & 1;
                if (bit == BitmapConverter.BLACK_BIT) {
                    bitmap.setPixel(c, r, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    /** Prints the copies, one status reply each, or answers the fault state with count 0. */
    private void print(int copies, OutputStream toApp) throws IOException {
        String fault = text("state");
        if (!"00".equals(fault)) {
            status(toApp, fault, 0);
            return;
        }
        if (image == null) {
            throw new IllegalStateException("PRINT without a bitmap");
        }
        for (int copy = 1; copy <= copies; copy++) {
            if (copy > 1) {
                try {
                    Thread.sleep(number("pace"));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            File file = PrintedLabels.save(text("name"), image);
            synchronized (this) {
                labels.add(file);
            }
            status(toApp, "00", copy);
        }
    }

    private static void status(OutputStream toApp, String state, int count) throws IOException {
        reply(toApp, STATUS_START + state + STATUS_SEPARATOR + String.format(Locale.ROOT, "%05d", count));
    }
}
