package com.melbebex.www.jcprintersdk;

import java.nio.charset.Charset;

/**
 * One frame received from a type-99 printer: its command and payload (layout in Packet). The
 * statics hold the frame header in use for both directions.
 */
public class ResponsePacket {
    /** Set for the series-16 connect; printers in this mode answer the device info query only. */
    public static volatile boolean extendedMode = false;
    public static volatile byte headByte1 = Packet.DEFAULT_HEAD1;
    public static volatile byte headByte2 = Packet.DEFAULT_HEAD2;

    public final byte command;
    /** The payload. */
    public final byte[] data;

    public ResponsePacket(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    public static void resetHeader() {
        headByte1 = Packet.DEFAULT_HEAD1;
        headByte2 = Packet.DEFAULT_HEAD2;
    }

    /** Whether the printer takes the extended query set. */
    public static boolean hasExtendedInfo() {
        return extendedMode;
    }

    public int length() {
        return data.length;
    }

    public byte[] payload() {
        return data;
    }

    public Reader reader() {
        return new Reader(this);
    }

    /**
     * Reads payload values in order (formats in Packet). Reading past the payload throws.
     */
    public static class Reader {
        public final ResponsePacket packet;
        public int offset;

        public Reader(ResponsePacket packet) {
            this.packet = packet;
            this.offset = 0;
        }

        public byte readByte() {
            return packet.data[offset++];
        }

        public short readShort() {
            int high = readByte() & 0xff;
            return (short) (high << 8 | readByte() & 0xff);
        }

        public int readWord() {
            int first = readByte() & 0xff;
            int value = (first & 0x3f) << 8 | readByte() & 0xff;
            if ((first & 0xc0) == 0x40) {
                value = value << 8 | readByte() & 0xff;
            }
            return value;
        }

        public int readInt() {
            int value = 0;
            for (int index = 0; index < 4; index++) {
                value = value << 8 | readByte() & 0xff;
            }
            return value;
        }

        public String readString() {
            return readString("UTF-8");
        }

        /** An empty charset name means the platform charset. */
        public String readString(String charset) {
            int length = readByte() & 0xff;
            if (length > remaining()) {
                throw new IndexOutOfBoundsException("string of " + length + " bytes, " + remaining() + " left");
            }
            Charset cs = charset == null || charset.isEmpty() ? Charset.defaultCharset() : Charset.forName(charset);
            String value = new String(packet.data, offset, length, cs);
            offset += length;
            return value;
        }

        /** The rest of the payload as UTF-8 text. */
        public String readText() {
            String value = new String(packet.data, offset, remaining(), Charset.forName("UTF-8"));
            offset = packet.data.length;
            return value;
        }

        public int remaining() {
            return packet.data.length - offset;
        }
    }
}
