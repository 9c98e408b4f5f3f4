package com.melbebex.www.jcprintersdk.data;

/**
 * Frames of the binary stream protocol (printer types 1, 2, 3, 4, 6), defined once here.
 * <p>
 * Every frame is {@code 55 55 <cmd> <len> <data...> <xor of cmd, len, data> AA AA}. Each request
 * is answered by one frame whose command is the request's plus one:
 * <ul>
 * <li>START, PAGE_START, ALLOW_CLEAR, CANCEL: data {@code 01}; reply data STATUS_OK, or
 * STATUS_REFUSED (START refused gives -2 in DataSend, any other refusal -1).</li>
 * <li>PAGE_HEIGHT, PRINT_TIMES: data = the value in two bytes, high first; reply as above.</li>
 * <li>ROW (not answered): data = row number in two bytes (0-based in the page), then the row's dots,
 * most significant bit first, 1 = black.</li>
 * <li>BLOCK_CHECK: data = block number in two bytes (1-based); the reply repeats them once all 200
 * rows of the block have arrived.</li>
 * <li>DATA_CHECK: data = STAGE_PAGE (end of the page data) or STAGE_JOB (end of the job); the
 * reply repeats the stage.</li>
 * <li>CONNECT: data {@code 01}; reply STATUS_OK (Constant.CONNECTED) or STATUS_BUSY
 * (Constant.PRINTER_FREE_RESULT_SUCCESS).</li>
 * <li>TYPE: data {@code 01}; reply data {@code 01 02 <type high> <type low>}.</li>
 * <li>HEARTBEAT: data {@code 01}; reply data = the five states at the Constant.HEARTBEAT_* indexes.</li>
 * <li>GET: data = a PARAM_* id; reply data = the id, then the value (none = not supported): ints in
 * four bytes, high first; versions as two bytes major, minor (3, 0 = "3.0"; 1, 19 = "1.19"); the
 * name as UTF-8; PARAM_RFID as the three texts, each with its length byte before it (uuid as raw
 * bytes, shown in hex), then all metres, used metres, consumables type and default state as ints
 * (no value = the tag cannot be read).</li>
 * <li>SET: data = a PARAM_* id, then the values as four-byte ints; reply data = the id and
 * STATUS_OK, STATUS_REFUSED or STATUS_UNSUPPORTED.</li>
 * </ul>
 * The printer sends on its own the page-number frame (PAGE_NUMBER, data = printed copies since
 * START in two bytes, high first) and the abnormal frames of generateAbnormalResponse; the latter
 * may also stand in for the reply to any print request or check.
 */
public class DataGenerator {
    public static final byte HEAD = 0x55;
    public static final byte TAIL = (byte) 0xAA;

    public static final byte START = 0x01;
    public static final byte PAGE_START = 0x03;
    public static final byte PAGE_HEIGHT = 0x05;
    public static final byte PRINT_TIMES = 0x07;
    public static final byte ALLOW_CLEAR = 0x09;
    public static final byte CANCEL = 0x0B;
    public static final byte BLOCK_CHECK = 0x0D;
    public static final byte DATA_CHECK = 0x0F;
    public static final byte TYPE = 0x40;
    public static final byte GET = 0x50;
    public static final byte SET = 0x52;
    public static final byte ROW = (byte) 0x85;
    public static final byte CONNECT = (byte) 0xC0;
    public static final byte HEARTBEAT = (byte) 0xDC;
    public static final byte PAGE_NUMBER = (byte) 0xE0;
    public static final byte ABNORMAL = (byte) 0xE8;

    public static final byte STATUS_REFUSED = 0;
    public static final byte STATUS_OK = 1;
    public static final byte STATUS_BUSY = 2;
    public static final byte STATUS_UNSUPPORTED = 2;

    public static final byte STAGE_PAGE = 1;
    public static final byte STAGE_JOB = 2;

    /**
     * First two data bytes of the type reply.
     */
    public static final byte TYPE_RECORD = 1;
    public static final byte TYPE_LENGTH = 2;

    public static final byte PARAM_DENSITY = 0x01;
    public static final byte PARAM_SPEED = 0x02;
    public static final byte PARAM_LABEL_TYPE = 0x03;
    public static final byte PARAM_PAPER_STATE = 0x04;
    public static final byte PARAM_PROTOCOL_VERSION = 0x05;
    public static final byte PARAM_FIRMWARE_VERSION = 0x06;
    public static final byte PARAM_PRINTED_COUNT = 0x07;
    public static final byte PARAM_REMAINING_PAPER = 0x08;
    public static final byte PARAM_NAME = 0x09;
    public static final byte PARAM_BATTERY = 0x0A;
    public static final byte PARAM_PRINTER_SETTING = 0x0B;
    public static final byte PARAM_PRINTER_INFO = 0x0C;
    public static final byte PARAM_RFID = 0x0D;
    public static final byte PARAM_PRINTER_STATUS = 0x12;
    public static final byte PARAM_PAPER_OFFSET = 0x15;
    public static final byte PARAM_LABEL_GAP = 0x16;
    public static final byte PARAM_PRINTER_PARAMETER = 0x17;

    private static final byte[][] ABNORMAL_RESPONSES = new byte[8][];

    static {
        for (int n = 0; n < ABNORMAL_RESPONSES.length; n++) {
            ABNORMAL_RESPONSES[n] = frame(ABNORMAL, (byte) n);
        }
    }

    /**
     * One frame with the given command and data.
     */
    public static byte[] frame(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = HEAD;
        frame[1] = HEAD;
        frame[2] = cmd;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[4 + data.length] = checksum(frame, 2, data.length + 2);
        frame[5 + data.length] = TAIL;
        frame[6 + data.length] = TAIL;
        return frame;
    }

    /**
     * XOR of count bytes from offset.
     */
    public static byte checksum(byte[] bytes, int offset, int count) {
        byte check = 0;
        for (int i = offset; i < offset + count; i++) {
            check ^= bytes[i];
        }
        return check;
    }

    /**
     * The frame the printer sends for abnormal condition n (0..7): {@code 55 55 E8 01 n ...}.
     */
    public static byte[] generateAbnormalResponse(int n) {
        return ABNORMAL_RESPONSES[n];
    }

    /**
     * A request whose data is one byte.
     */
    public static byte[] generateInstruction(byte cmd, int value) {
        return frame(cmd, (byte) value);
    }

    /**
     * A request whose data is a value in two bytes, high first.
     */
    public static byte[] generateValueInstruction(byte cmd, int value) {
        return frame(cmd, (byte) (value >> 8), (byte) value);
    }

    /**
     * The row frame for one row of a page.
     */
    public static byte[] generateRowFrame(int row, byte[] dots) {
        byte[] data = new byte[dots.length + 2];
        data[0] = (byte) (row >> 8);
        data[1] = (byte) row;
        System.arraycopy(dots, 0, data, 2, dots.length);
        return frame(ROW, data);
    }

    /**
     * A SET request for param with each value in four bytes.
     */
    public static byte[] generateSetInstruction(byte param, int... values) {
        byte[] data = new byte[1 + values.length * 4];
        data[0] = param;
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                data[1 + i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
            }
        }
        return frame(SET, data);
    }
}
