/*
 * Test stand-in for the firmware of a type-199 socket printer (Bluetooth names B3_nnnn), the
 * device SocketPrinter writes to over SPP: it takes SocketPrinter's frames (its own constants),
 * keeps the density and gap type, rebuilds each image and, on PRINT, saves it as a printed label.
 * It never answers, as the printer sends nothing back.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.SocketPrinter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Options: {@code name} (label file prefix, default "B3"). Nothing is steerable: the printer
 * reports no state, and powering it off or hanging up is RemotePrinter's.
 */
public class SocketPrinterSimulator implements PrinterSimulator {

    private static final byte[][] HEADS = {SocketPrinter.DENSITY_HEAD, SocketPrinter.GAP_TYPE_HEAD,
            SocketPrinter.IMAGE_HEAD, SocketPrinter.PRINT};

    /** One printed label with the density and gap type in force when it was printed. */
    public static final class Label {
        public final Bitmap image;
        public final int density;
        public final int gapType;

        Label(Bitmap image, int density, int gapType) {
            this.image = image;
            this.density = density;
            this.gapType = gapType;
        }
    }

    private final String name;
    private final List<Label> labels = new ArrayList<>();
    private volatile int density = -1;
    private volatile int gapType = -1;
    private Bitmap image;

    public SocketPrinterSimulator(JSONObject options) {
        String n = options == null ? null : options.getString("name");
        name = n == null ? "B3" : n;
    }

    /** The labels printed so far, oldest first. */
    public synchronized List<Label> labels() {
        return new ArrayList<>(labels);
    }

    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(fromApp);
        byte[] got = new byte[4];
        int n = 0;
        int b;
        while ((b = in.read()) >= 0) {
            got[n++] = (byte) b;
            byte[] head = null;
            boolean prefix = false;
            for (byte[] h : HEADS) {
                if (h.length >= n && Arrays.equals(Arrays.copyOf(h, n), Arrays.copyOf(got, n))) {
                    prefix = true;
                    if (h.length == n) {
                        head = h;
                    }
                }
            }
            if (!prefix) {
                throw new IllegalStateException("unknown frame " + Arrays.toString(Arrays.copyOf(got, n)));
            }
            if (head == null) {
                continue;
            }
            n = 0;
            if (head == SocketPrinter.DENSITY_HEAD) {
                density = in.readUnsignedByte();
            } else if (head == SocketPrinter.GAP_TYPE_HEAD) {
                gapType = in.readUnsignedByte();
            } else if (head == SocketPrinter.IMAGE_HEAD) {
                image = readImage(in);
            } else {
                print();
            }
        }
    }

    /** Bytes per row and rows (16-bit little-endian), then the rows: high bit leftmost, 1 = black. */
    private static Bitmap readImage(DataInputStream in) throws IOException {
        int bytesPerRow = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        int rows = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] data = new byte[bytesPerRow * rows];
        in.readFully(data);
        int w = bytesPerRow * 8;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(rows, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < w; c++) {
                if ((data[r * bytesPerRow + c / 8] & (0x80 >> (c % 8))) != 0) {
                    bitmap.setPixel(c, r, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    private void print() throws IOException {
        if (image == null) {
            throw new IllegalStateException("PRINT without an image");
        }
        Label label = new Label(image, density, gapType);
        image = null;
        PrintedLabels.save(name, label.image);
        synchronized (this) {
            labels.add(label);
        }
    }
}
