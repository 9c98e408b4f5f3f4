package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.HeartbeatState;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads and checks binary stream frames (layout in DataGenerator).
 */
public class DataCheck {
    /**
     * False from a submit until its page is confirmed. The end-of-job check reports an abnormal
     * reply only while it is true, and clears it when it does, so the receiver's endJob call from
     * onAbnormalResponse cannot report it again.
     */
    public static volatile boolean sAllowReportException = true;

    /**
     * Whether pattern occurs contiguously in data; false for empty data or pattern.
     */
    public static boolean isContainData(byte[] data, byte[] pattern) {
        if (data == null || pattern == null || data.length == 0 || pattern.length == 0) {
            return false;
        }
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int k = 0;
            while (k < pattern.length && data[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether data starts with the first n bytes of head (all of head when it is shorter).
     */
    public static boolean isContainDataHead(byte[] data, byte[] head, int n) {
        if (data == null || head == null) {
            return false;
        }
        int length = Math.min(n, head.length);
        if (length <= 0 || data.length < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (data[i] != head[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The printer type of a type reply, whose low byte is at index, or -1 for a bad reply or a
     * type without a delegate.
     */
    public static int checkPrinterInfo(int index, byte[] reply) {
        if (reply == null || reply.length <= index || index < 1
                || !isContainDataHead(reply, Constant.GET_PRINTER_TYPE_SUCCESS_HEAD, Constant.GET_PRINTER_TYPE_SUCCESS_HEAD.length)) {
            return -1;
        }
        int type = ((reply[index - 1] & 0xFF) << 8) | (reply[index] & 0xFF);
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 299:
                return type;
            default:
                return -1;
        }
    }

    /**
     * Asks whether 200-row block blockNo (1-based) arrived whole; true when the printer confirms
     * it. Reports an abnormal reply (0-7), no or another reply (16) or a read failure (19) unless
     * cancelled.
     */
    public static boolean printCheckData200(OutputStream os, InputStream is, PrintCallback cb, int blockNo, boolean cancelled) {
        return check(os, is, cb, DataGenerator.generateValueInstruction(DataGenerator.BLOCK_CHECK, blockNo), cancelled, true);
    }

    /**
     * Stage 1: the page data is complete (reports as printCheckData200). Stage 2: end of the job;
     * it is sent even after a cancel, reports only an abnormal reply while sAllowReportException
     * holds, and releases HeartbeatState.stopped. kind is not used.
     */
    public static boolean checkResponseData(int kind, int stage, OutputStream os, InputStream is, PrintCallback cb, boolean cancelled) {
        byte[] request = DataGenerator.generateInstruction(DataGenerator.DATA_CHECK, stage);
        if (stage == DataGenerator.STAGE_JOB) {
            try {
                return check(os, is, cb, request, false, false);
            } finally {
                HeartbeatState.getInstance().stopped = true;
            }
        }
        return check(os, is, cb, request, cancelled, true);
    }

    /**
     * One check exchange; true when the reply repeats the request's data. Otherwise a page check
     * reports what went wrong unless cancelled.
     */
    private static boolean check(OutputStream os, InputStream is, PrintCallback cb, byte[] request, boolean cancelled, boolean pageCheck) {
        if (pageCheck && (cancelled || DataSend.sCancelJob)) {
            return false;
        }
        int code;
        try {
            byte[] reply = DataSend.exchange(os, is, request, Constant.CHECK_TIMEOUT_MS, true, pageCheck);
            if (reply != null && reply[2] != DataGenerator.ABNORMAL) {
                if (Arrays.equals(Arrays.copyOfRange(reply, 3, reply.length - 3), Arrays.copyOfRange(request, 3, request.length - 3))) {
                    return true;
                }
                reply = null;
            }
            if (pageCheck && DataSend.sCancelJob) {
                return false;
            }
            code = reply == null ? 16 : reply[4];
            if (!pageCheck) {
                if (reply == null || !sAllowReportException) {
                    return false;
                }
                sAllowReportException = false;
            }
        } catch (IOException e) {
            if (!pageCheck || DataSend.sCancelJob) {
                return false;
            }
            code = 19;
        }
        if (cb != null) {
            cb.onAbnormalResponse(code);
        }
        return false;
    }

    /**
     * The next whole frame with a valid checksum, read byte by byte so nothing after it is
     * consumed; null when none completes before deadline (System.currentTimeMillis), or as soon
     * as DataSend.sCancelJob is set when stopOnCancel.
     */
    public static byte[] readFrame(InputStream is, long deadline, boolean stopOnCancel) throws IOException {
        int previous = -1;
        while (true) {
            int b = readByte(is, deadline, stopOnCancel);
            if (b < 0) {
                return null;
            }
            if (previous != (DataGenerator.HEAD & 0xFF) || b != (DataGenerator.HEAD & 0xFF)) {
                previous = b;
                continue;
            }
            previous = -1;
            int cmd = readByte(is, deadline, stopOnCancel);
            int length = cmd < 0 ? -1 : readByte(is, deadline, stopOnCancel);
            if (length < 0) {
                return null;
            }
            byte[] frame = new byte[length + 7];
            frame[0] = DataGenerator.HEAD;
            frame[1] = DataGenerator.HEAD;
            frame[2] = (byte) cmd;
            frame[3] = (byte) length;
            for (int i = 4; i < frame.length; i++) {
                int next = readByte(is, deadline, stopOnCancel);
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

    private static int readByte(InputStream is, long deadline, boolean stopOnCancel) throws IOException {
        while (is.available() <= 0) {
            if (System.currentTimeMillis() >= deadline || (stopOnCancel && DataSend.sCancelJob)) {
                return -1;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        int b = is.read();
        if (b < 0) {
            throw new IOException("stream closed");
        }
        return b;
    }

    /**
     * The Constant.HEARTBEAT_* states of a heartbeat reply frame, or null when it is not one.
     */
    public static int[] heartbeatStates(byte[] reply) {
        if (reply == null || reply.length < Constant.HEARTBEAT_STATES + 7
                || reply[2] != (byte) (DataGenerator.HEARTBEAT + 1)) {
            return null;
        }
        int[] states = new int[Constant.HEARTBEAT_STATES];
        for (int i = 0; i < states.length; i++) {
            states[i] = reply[4 + i] & 0xFF;
        }
        return states;
    }
}
