package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Type 199 back end: a classic Bluetooth SPP link that takes write-only frames. Each printed
 * page goes out as one write of the density, gap type, image and print frames below; the printer
 * sends nothing back.
 */
public class SocketPrinter {
    private static final String TAG = "SocketPrinter";

    /**
     * Connection states returned by getState. PrinterManager treats only STATE_CONNECTED as
     * usable.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Density frame: these two bytes, then the density 1..5 as one byte.
     */
    public static final byte[] DENSITY_HEAD = {0x1F, 0x11};

    /**
     * Gap type frame: these two bytes, then the gap type as one byte (1, 5, 0 or 4 as
     * PrinterManager maps paper types 1, 2, 3, 4).
     */
    public static final byte[] GAP_TYPE_HEAD = {0x1F, 0x12};

    /**
     * Image frame: these four bytes, then bytes per row and row count as two little-endian 16-bit
     * values, then the rows. Each row holds ceil(width / 8) bytes, leftmost pixel in the high bit,
     * 1 = black.
     */
    public static final byte[] IMAGE_HEAD = {0x1D, 0x76, 0x30, 0x00};

    /**
     * Print frame: prints the image and feeds to the next label.
     */
    public static final byte[] PRINT = {0x0C};

    /**
     * Receives state changes as what 1, arg1 the new state, when not null.
     */
    private final Handler handler;

    private volatile BluetoothConnection connection;

    private volatile int state = STATE_NONE;

    private volatile int density = 3;

    public SocketPrinter(Handler handler) {
        this.handler = handler;
    }

    /**
     * Opens an RFCOMM link to the bonded device and blocks until it is connected or has failed.
     * An open link is closed first.
     */
    public synchronized boolean connect(String macAddress) {
        disconnect();
        setState(STATE_CONNECTING);
        BluetoothConnection newConnection = new BluetoothConnection(macAddress);
        if (!newConnection.connect()) {
            setState(STATE_NONE);
            return false;
        }
        connection = newConnection;
        setState(STATE_CONNECTED);
        return true;
    }

    public synchronized void disconnect() {
        BluetoothConnection oldConnection = connection;
        connection = null;
        if (oldConnection != null) {
            oldConnection.close();
        }
        setState(STATE_NONE);
    }

    public int getState() {
        return state;
    }

    /**
     * Kept and sent ahead of every page.
     */
    public void setDensity(int density) {
        this.density = density;
    }

    /**
     * Sends one page and returns once it is written. The image is the bitmap at its own size, so
     * x, y, width, height and i are not used. A write failure closes the link.
     */
    public void printBitmap(Bitmap bitmap, int x, int y, int width, int height, int i, int gapType) {
        BluetoothConnection current = connection;
        OutputStream os = current == null ? null : current.getOutputStream();
        if (os == null || bitmap == null) {
            return;
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(DENSITY_HEAD, 0, DENSITY_HEAD.length);
        frames.write(density);
        frames.write(GAP_TYPE_HEAD, 0, GAP_TYPE_HEAD.length);
        frames.write(gapType);
        byte[] image = toImageFrame(bitmap);
        frames.write(image, 0, image.length);
        frames.write(PRINT, 0, PRINT.length);
        try {
            os.write(frames.toByteArray());
            os.flush();
        } catch (IOException e) {
            LogFileUtils.e(TAG, "write failed: " + e);
            disconnect();
        }
    }

    /**
     * Pixels darker than mid grey and at least half opaque are black; transparent pixels are
     * white.
     */
    private static byte[] toImageFrame(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
        byte[] frame = new byte[IMAGE_HEAD.length + 4 + bytesPerRow * h];
        System.arraycopy(IMAGE_HEAD, 0, frame, 0, IMAGE_HEAD.length);
        int p = IMAGE_HEAD.length;
        frame[p++] = (byte) bytesPerRow;
        frame[p++] = (byte) (bytesPerRow >> 8);
        frame[p++] = (byte) h;
        frame[p++] = (byte) (h >> 8);
        int[] row = new int[w];
        for (int r = 0; r < h; r++) {
            bitmap.getPixels(row, 0, w, 0, r, w, 1);
            for (int c = 0; c < w; c++) {
                int pixel = row[c];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    frame[p + c / 8] |= (byte) (0x80 >> (c % 8));
                }
            }
            p += bytesPerRow;
        }
        return frame;
    }

    private void setState(int newState) {
        state = newState;
        if (handler != null) {
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }
}
