package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends text command lines (type 299) and reads their one-line replies. Stale input is drained
 * before each request, and a request with its reply holds the connection's lock.
 */
public class DataSendWithCommand {
    /**
     * Attempts per request and the wait for a reply's first byte in each, in 10 ms steps.
     */
    private static final int ATTEMPTS = 3;
    private static final int WAIT_STEPS = 100;

    private static Object lock() {
        Object connection = PrinterManager.protocolDelegate;
        return connection != null ? connection : DataSendWithCommand.class;
    }

    /**
     * Writes the data and reads nothing.
     */
    public static void repeatRequestAndTimeout(OutputStream os, byte[] data) {
        if (os == null) {
            return;
        }
        synchronized (lock()) {
            try {
                os.write(data);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the request and returns the reply line with its CR LF. The request is repeated
     * when no reply comes; after the last attempt two zero bytes are returned, which the parsers
     * read as no answer.
     */
    public static byte[] repeatRequestAndTimeout(OutputStream os, InputStream is, byte[] data) {
        synchronized (lock()) {
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                byte[] reply = request(os, is, data);
                if (reply.length >= 2) {
                    return reply;
                }
            }
        }
        return new byte[2];
    }

    /**
     * Sends one print parameter line; true when the printer acknowledges it.
     */
    public static boolean setPrintParams(OutputStream os, InputStream is, byte[] data) {
        synchronized (lock()) {
            return new String(request(os, is, data), StandardCharsets.US_ASCII).contains(DataGeneratorWithCommand.ACK);
        }
    }

    /**
     * Link probe before printing: true when the printer answers the state query.
     */
    public static boolean getPrinterState(OutputStream os, InputStream is) {
        synchronized (lock()) {
            return new String(request(os, is, DataGeneratorWithCommand.generateGetPrinterStateInstruction()),
                    StandardCharsets.US_ASCII).startsWith(DataGeneratorWithCommand.STATE_REPLY);
        }
    }

    /**
     * One exchange: drain, write, then read until a line end arrives or the wait runs out.
     */
    private static byte[] request(OutputStream os, InputStream is, byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (os == null || is == null) {
            return reply.toByteArray();
        }
        try {
            while (is.available() > 0) {
                is.skip(is.available());
            }
            os.write(data);
            os.flush();
            byte[] buffer = new byte[64];
            for (int step = 0; step < WAIT_STEPS; step++) {
                int available = is.available();
                if (available <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                int n = is.read(buffer, 0, Math.min(available, buffer.length));
                reply.write(buffer, 0, n);
                byte[] bytes = reply.toByteArray();
                if (bytes.length >= 2 && bytes[bytes.length - 2] == '\r' && bytes[bytes.length - 1] == '\n') {
                    break;
                }
                step = 0;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return reply.toByteArray();
    }
}
