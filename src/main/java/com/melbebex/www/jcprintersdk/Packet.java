package com.melbebex.www.jcprintersdk;

/**
 * One frame of the type-99 wire protocol. The printer answers in the same frame layout, and
 * PacketParser cuts those frames into ResponsePackets.
 *
 * <pre>
 * Frame:  [HEAD1][HEAD2][CMD][LEN_HI][LEN_LO][PAYLOAD x LEN][CHECKSUM]
 *   HEAD1, HEAD2  ResponsePacket.headByte1/headByte2 when the frame is built: DEFAULT_HEAD1 DEFAULT_HEAD2
 *                 (5A A5), or PROBE_HEAD1 PROBE_HEAD2 (AA BB) while the optional header probe runs.
 *   LEN           payload length, unsigned 16 bits.
 *   CHECKSUM      XOR of CMD, LEN_HI, LEN_LO and every payload byte.
 * Values inside payloads (multi-byte values big-endian):
 *   u8            one byte.
 *   short         two bytes (ResponsePacket.Reader.readShort).
 *   int           four bytes (readInt).
 *   word          0..0x3FFF in two bytes [00hhhhhh][llllllll];
 *                 0x4000..0x3FFFFF in three bytes [01hhhhhh][mmmmmmmm][llllllll] (readWord, encodeWord).
 *   str           [n:u8][n bytes]; UTF-8, or the platform charset when the printer's deviceFlags bit 1 is set.
 *   text          the rest of the payload, UTF-8 (readText).
 * Image (com.dothantech.printer.BitmapConverter), no replies:
 *   settings      CMD_DENSITY u8, CMD_SPEED u8, CMD_GAP_TYPE u8, CMD_GAP_LENGTH word, CMD_MOTOR_MODE u8
 *                 (each only when the print parameters give it);
 *   CMD_PAGE_START  [width:short][height:short] in dots;
 *   CMD_ROW         one per row, top to bottom: ceil(width / 8) bytes, MSB = leftmost dot, 1 = black;
 *   CMD_PAGE_END    no payload; the printer prints the page.
 * The free receive buffer (reply to CMD_BUFFER) is counted in units of BUFFER_UNIT bytes.
 * </pre>
 */
public class Packet {
    public static final byte DEFAULT_HEAD1 = (byte) 0x5A;
    public static final byte DEFAULT_HEAD2 = (byte) 0xA5;
    public static final byte PROBE_HEAD1 = (byte) 0xAA;
    public static final byte PROBE_HEAD2 = (byte) 0xBB;
    /** Bytes before the payload: HEAD1, HEAD2, CMD, LEN_HI, LEN_LO. */
    public static final int HEADER_SIZE = 5;
    /** Largest word that fits in two bytes. */
    public static final int WORD2_MAX = 0x3FFF;
    /** Largest word. */
    public static final int WORD3_MAX = 0x3FFFFF;
    public static final int BUFFER_UNIT = 500;

    public static final byte CMD_GAP_TYPE = 0x42;
    public static final byte CMD_DENSITY = 0x43;
    public static final byte CMD_SPEED = 0x44;
    public static final byte CMD_GAP_LENGTH = 0x45;
    public static final byte CMD_MOTOR_MODE = 0x47;
    public static final byte CMD_AUTO_POWER_OFF = 0x48;
    public static final byte CMD_LANGUAGE = 0x49;
    public static final byte CMD_STORE_SETTINGS = 0x4F;
    public static final byte CMD_MODEL_TEXT = 0x52;
    public static final byte CMD_VENDOR_TEXT = 0x57;
    public static final byte CMD_FIRMWARE_TEXT = 0x59;
    public static final byte CMD_PAGE_START = 0x60;
    public static final byte CMD_ROW = 0x61;
    public static final byte CMD_PAGE_END = 0x62;
    public static final byte CMD_PRINT_STATUS = 0x70;
    public static final byte CMD_PRINT_DPI = 0x71;
    public static final byte CMD_PRINT_WIDTH = 0x72;
    public static final byte CMD_SERIAL_NUMBER = 0x75;
    public static final byte CMD_BUFFER = 0x77;
    public static final byte CMD_DEVICE_INFO = 0x78;
    /** Bare: device name; with ARG_SYSTEM_INFO / ARG_MANUFACTURE_INFO: those texts. */
    public static final byte CMD_DEVICE_NAME = 0x79;
    public static final byte CMD_SOFTWARE_VERSION = 0x7A;
    public static final byte CMD_HARDWARE_VERSION = 0x7C;
    public static final byte CMD_ADDRESSES = 0x7D;
    /** Header probe / query; a reply whose first payload byte is HEADER_DEFAULT restores the default header. */
    public static final byte CMD_HEADER = (byte) 0x80;
    public static final byte CMD_PRINTER_STATUS = (byte) 0x83;
    public static final byte CMD_CAPABILITIES = (byte) 0x84;
    public static final byte ARG_SYSTEM_INFO = 'S';
    public static final byte ARG_MANUFACTURE_INFO = 'D';
    public static final byte HEADER_DEFAULT = (byte) 0x81;

    private final byte[] bytes;

    public Packet(byte cmd) {
        this(cmd, new byte[0]);
    }

    public Packet(byte cmd, byte arg) {
        this(cmd, new byte[]{arg});
    }

    /** value as a word, or as a fixed short when asWord is false. */
    public Packet(byte cmd, short value, boolean asWord) {
        this(cmd, asWord ? encodeWord(value & 0xffff) : new byte[]{(byte) (value >> 8), (byte) value});
    }

    /** data is the payload as is; it may be empty. */
    public Packet(byte cmd, byte[] data) {
        int length = data.length;
        bytes = new byte[HEADER_SIZE + length + 1];
        bytes[0] = ResponsePacket.headByte1;
        bytes[1] = ResponsePacket.headByte2;
        bytes[2] = cmd;
        bytes[3] = (byte) (length >> 8);
        bytes[4] = (byte) length;
        System.arraycopy(data, 0, bytes, HEADER_SIZE, length);
        bytes[bytes.length - 1] = checksum(bytes, 2, HEADER_SIZE + length);
    }

    /** The whole frame. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Length of the whole frame. */
    public int getLength() {
        return bytes.length;
    }

    /** XOR of data[from, to). */
    public static byte checksum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int index = from; index < to; index++) {
            sum ^= data[index];
        }
        return sum;
    }

    /** value (0..WORD3_MAX) as a two- or three-byte word. */
    public static byte[] encodeWord(int value) {
        if (value <= WORD2_MAX) {
            return new byte[]{(byte) (value >> 8), (byte) value};
        }
        return new byte[]{(byte) (0x40 | (value >> 16) & 0x3f), (byte) (value >> 8), (byte) value};
    }
}
