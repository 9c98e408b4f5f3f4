package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterManager;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sends binary stream requests (frames in DataGenerator) and reads their replies. A request with
 * its reply holds streamLock() for its duration.
 * <p>
 * Print instructions return 0 when acknowledged, -1 when not (no reply or refused), -2 when START
 * is refused, and -3 when the job is cancelled (sCancelJob) or the failure was already reported:
 * an abnormal reply n as onAbnormalResponse(n), a broken link as 19.
 */
public class DataSend {
    /**
     * Set by the cancel paths; the print instructions and page checks stop at once while it is
     * set. Cleared by the print handlers' startPage.
     */
    public static volatile boolean sCancelJob = false;

    /**
     * The lock of the shared streams: the current connection.
     */
    public static Object streamLock() {
        PrinterConnection connection = PrinterManager.protocolDelegate;
        return connection != null ? connection : DataSend.class;
    }

    /**
     * Reads and drops all pending input.
     */
    public static void clearCatchStream(InputStream is, byte[] buf) throws IOException {
        synchronized (streamLock()) {
            int available;
            while ((available = is.available()) > 0) {
                if (is.read(buf, 0, Math.min(available, buf.length)) < 0) {
                    return;
                }
            }
        }
    }

    public static int printStartInstructionSend(OutputStream os, InputStream is, PrintCallback cb) {
        return instruction(os, is, DataGenerator.generateInstruction(DataGenerator.START, 1), true, cb);
    }

    public static int allowPrintClearInstructionSend(OutputStream os, InputStream is, PrintCallback cb) {
        return instruction(os, is, DataGenerator.generateInstruction(DataGenerator.ALLOW_CLEAR, 1), false, cb);
    }

    public static int printPageStartInstructionSend(OutputStream os, InputStream is, PrintCallback cb) {
        return instruction(os, is, DataGenerator.generateInstruction(DataGenerator.PAGE_START, 1), false, cb);
    }

    public static int printPageHeightInstructionSend(int rows, OutputStream os, InputStream is, PrintCallback cb) {
        return instruction(os, is, DataGenerator.generateValueInstruction(DataGenerator.PAGE_HEIGHT, rows), false, cb);
    }

    public static int printTimesInstructionSend(int copies, OutputStream os, InputStream is, PrintCallback cb) {
        return instruction(os, is, DataGenerator.generateValueInstruction(DataGenerator.PRINT_TIMES, copies), false, cb);
    }

    /**
     * 0 when the printer accepts the cancel, -1 otherwise. Sent while sCancelJob is set.
     */
    public static int cancelPrintInstructionSend(OutputStream os, InputStream is) {
        try {
            byte[] reply = exchange(os, is, DataGenerator.generateInstruction(DataGenerator.CANCEL, 1), Constant.REPLY_TIMEOUT_MS, false, false);
            return isAcknowledged(reply) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Link probe: 0 connected, -3 the printer is busy with another host, -1 no or another reply.
     * flag is not used.
     */
    public static int printerConnectInstructionSend(OutputStream os, InputStream is, Callback cb, boolean flag) {
        byte[] reply = getConnectData(os, is);
        if (DataCheck.isContainData(reply, Constant.CONNECTED)) {
            return 0;
        }
        return DataCheck.isContainDataHead(reply, Constant.PRINTER_FREE_RESULT_SUCCESS, 8) ? -3 : -1;
    }

    /**
     * Sends the connect request; the reply frame, or an empty array when none came.
     */
    public static byte[] getConnectData(OutputStream os, InputStream is) {
        try {
            byte[] reply = exchange(os, is, DataGenerator.generateInstruction(DataGenerator.CONNECT, 1), Constant.REPLY_TIMEOUT_MS, false, false);
            return reply != null ? reply : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Sends the type query; the reply frame when it starts with successHead (over headLength
     * bytes), else an empty array. cb and flag are not used.
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream os, InputStream is, byte[] successHead, int headLength, Callback cb, boolean flag) {
        try {
            byte[] reply = exchange(os, is, DataGenerator.generateInstruction(DataGenerator.TYPE, 1), Constant.REPLY_TIMEOUT_MS, false, false);
            return DataCheck.isContainDataHead(reply, successHead, headLength) ? reply : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The value of a GET query: empty when the printer does not support it, null when it did not
     * answer.
     */
    public static byte[] getParameter(OutputStream os, InputStream is, byte param) {
        try {
            byte[] reply = exchange(os, is, DataGenerator.frame(DataGenerator.GET, param), Constant.REPLY_TIMEOUT_MS, false, false);
            return reply == null ? null : Arrays.copyOfRange(reply, 5, 4 + (reply[3] & 0xFF));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A SET request: 0 applied, -1 refused or no reply, -2 not supported.
     */
    public static int setParameter(OutputStream os, InputStream is, byte param, int... values) {
        try {
            byte[] reply = exchange(os, is, DataGenerator.generateSetInstruction(param, values), Constant.REPLY_TIMEOUT_MS, false, false);
            if (reply == null || reply[3] < 2) {
                return -1;
            }
            return reply[5] == DataGenerator.STATUS_OK ? 0 : reply[5] == DataGenerator.STATUS_UNSUPPORTED ? -2 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int instruction(OutputStream os, InputStream is, byte[] request, boolean refusable, PrintCallback cb) {
        if (sCancelJob) {
            return -3;
        }
        byte[] reply;
        try {
            reply = exchange(os, is, request, Constant.REPLY_TIMEOUT_MS, true, true);
        } catch (IOException e) {
            if (!sCancelJob && cb != null) {
                cb.onAbnormalResponse(19);
            }
            return -3;
        }
        if (sCancelJob) {
            return -3;
        }
        if (reply == null) {
            return -1;
        }
        if (reply[2] == DataGenerator.ABNORMAL) {
            if (cb != null) {
                cb.onAbnormalResponse(reply[4]);
            }
            return -3;
        }
        return isAcknowledged(reply) ? 0 : refusable ? -2 : -1;
    }

    private static boolean isAcknowledged(byte[] reply) {
        return reply != null && reply[3] >= 1 && reply[4] == DataGenerator.STATUS_OK;
    }

    /**
     * Writes request (a frame, possibly behind a prefix) and returns its reply: the next frame
     * whose command is the request's plus one (for GET and SET also repeating the parameter), or,
     * when stopOnAbnormal, an abnormal frame. Other frames are skipped. null when none comes
     * within timeoutMs, or once sCancelJob is set when stopOnCancel.
     */
    public static byte[] exchange(OutputStream os, InputStream is, byte[] request, int timeoutMs, boolean stopOnAbnormal, boolean stopOnCancel) throws IOException {
        if (os == null || is == null) {
            throw new IOException("link closed");
        }
        int at = 0;
        while (at + 4 < request.length && (request[at] != DataGenerator.HEAD || request[at + 1] != DataGenerator.HEAD)) {
            at++;
        }
        byte cmd = request[at + 2];
        boolean withParam = cmd == DataGenerator.GET || cmd == DataGenerator.SET;
        synchronized (streamLock()) {
            os.write(request);
            os.flush();
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                byte[] frame = DataCheck.readFrame(is, deadline, stopOnCancel);
                if (frame == null) {
                    return null;
                }
                if (stopOnAbnormal && frame[2] == DataGenerator.ABNORMAL && frame[3] == 1 && frame[4] >= 0 && frame[4] < 8) {
                    return frame;
                }
                if (frame[2] == (byte) (cmd + 1) && (!withParam || (frame[3] > 0 && frame[4] == request[at + 4]))) {
                    return frame;
                }
            }
        }
    }
}
