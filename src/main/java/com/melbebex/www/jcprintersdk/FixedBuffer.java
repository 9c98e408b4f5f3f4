/*
 * Fixed-capacity byte buffers for building printer command data. FixedBuffer copies raw bytes or
 * Packet encodings onto its end, refuses any append that would overflow, and keeps length and size
 * equal. BufferChain links BufferChunks, each a FixedBuffer of at least 1000 bytes. It opens a new
 * chunk whenever the tail lacks room, so no append is split across chunks.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.common.ByteUtils;

public class FixedBuffer {
    public final byte[] buffer;
    /**
     * Bytes used from the start of buffer; the capacity is buffer.length and never grows.
     */
    public int length;
    /** Aliases of buffer and length. */
    public final byte[] data;
    public int size;

    /**
     * Grows by appending chunks; callers walk it from getHead through next.
     */
    public static class BufferChain {
        public BufferChunk head;
        public BufferChunk tail;
        /** Alias of head. */
        public BufferChunk first;

        public final BufferChunk getHead() {
            return this.head;
        }

        /**
         * Walks every chunk, so the cost grows with the length of the chain.
         */
        public final int getTotalLength() {
            int length = 0;
            BufferChunk chunk = this.head;
            while (chunk != null) {
                length += chunk.length;
                chunk = chunk.next;
            }
            return length;
        }

        /**
         * Only the head chunk's length is checked.
         */
        public final boolean isEmpty() {
            return this.head == null || this.head.length <= 0;
        }

        /**
         * Returns false for null or empty data, and clips size to data.length. A new chunk of
         * max(size, 1000) bytes is opened when the tail cannot take all of the data. For example,
         * 300 bytes with 850 of 1000 used open a new 1000-byte chunk, and 1500 bytes open one of
         * 1500.
         */
        public final boolean append(byte[] data, int size) {
            if (data != null && data.length > 0) {
                if (size > data.length) {
                    size = data.length;
                }
                if (this.tail == null || size > this.tail.buffer.length - this.tail.length) {
                    BufferChunk chunk = new BufferChunk(size);
                    if (this.tail == null) {
                        this.head = chunk;
                        this.first = this.head;
                        this.tail = this.head;
                    } else {
                        this.tail.next = chunk;
                        this.tail = chunk;
                    }
                }
                return this.tail.append(data, size);
            }
            return false;
        }

        public final boolean appendPacket(Packet packet) {
            if (packet == null) {
                return false;
            }
            byte[] data = packet.getBytes();
            return append(data, data.length);
        }

        public final boolean appendBytes(byte[] data) {
            return appendPacket(new Packet((byte) 69, data));
        }

        public final boolean appendTwoBytes(byte b1, byte b2) {
            return appendPacket(new Packet(b1, b2));
        }

        public final boolean appendShort(short value) {
            return appendPacket(new Packet((byte) 69, value, true));
        }

        /**
         * Copies each chunk's used bytes in order. Returns false for a null chain or at the first
         * failed append, and chunks copied before that stay appended.
         */
        public final boolean appendChain(BufferChain chain) {
            if (chain != null) {
                BufferChunk p = chain.head;
                while (p != null) {
                    if (!append(p.buffer, p.length)) {
                        return false;
                    }
                    p = p.next;
                }
                return true;
            }
            return false;
        }

        // Names BluetoothPrinter uses.
        public final boolean add(byte b1, byte b2) { return appendTwoBytes(b1, b2); }
        public final boolean add(byte[] data) { return appendBytes(data); }
        public final boolean add(short value) { return appendShort(value); }
        public final boolean add(BufferChain chain) { return appendChain(chain); }
        public final BufferChunk build() { return getHead(); }
        public final int count() { return getTotalLength(); }
    }

    /**
     * The default capacity is 1000 bytes.
     */
    public FixedBuffer() {
        this.length = 0;
        this.buffer = new byte[1000];
        this.data = this.buffer;
    }

    public FixedBuffer(int size) {
        this.length = 0;
        this.buffer = new byte[size];
        this.data = this.buffer;
    }

    /**
     * Copies min(data.length, size) bytes, treating a negative size as 0, and refuses the whole
     * append rather than copying part of it. For example, with 990 of 1000 used, appending 20
     * bytes returns false and leaves length at 990.
     */
    public final boolean append(byte[] data, int size) {
        if (data == null) {
            return false;
        }
        int count = Math.min(data.length, size);
        if (count < 0) {
            count = 0;
        }
        if (this.length + count > this.buffer.length) {
            return false;
        }
        ByteUtils.copyRange(this.buffer, this.length, data, 0, count);
        this.length += count;
        this.size = this.length;
        return true;
    }

    public String toString() {
        return ByteUtils.toHexString(this.buffer, 0, this.length, ByteUtils.HexFormat.WithOx);
    }

    /**
     * The packet's getLength decides whether it fits; nothing is copied when it does not.
     */
    public final boolean appendPacket(Packet packet) {
        if (packet == null) {
            return false;
        }
        int size = packet.getLength();
        if (this.length + size > this.buffer.length) {
            return false;
        }
        ByteUtils.copyArray(this.buffer, this.length, packet.getBytes());
        this.length += size;
        this.size = this.length;
        return true;
    }

    public final boolean appendByte(byte data) {
        return appendPacket(new Packet(data));
    }

    public final boolean appendBytes(byte[] data) {
        return appendPacket(new Packet((byte) 69, data));
    }

    public final boolean appendTwoBytes(byte b1, byte b2) {
        return appendPacket(new Packet(b1, b2));
    }

    public final boolean appendByteShort(byte data, short value) {
        return appendPacket(new Packet(data, value, true));
    }

    // Names BluetoothPrinter uses.
    public final boolean add(byte cmd) { return appendByte(cmd); }
    public final boolean add(byte cmd, byte arg) { return appendTwoBytes(cmd, arg); }
    public final boolean add(byte cmd, short value) { return appendByteShort(cmd, value); }
    public final boolean add(byte[] data) { return appendBytes(data); }

    public static final class BufferChunk extends FixedBuffer {
        public BufferChunk next;

        public BufferChunk(int size) {
            // Chunks hold at least 1000 bytes, so small appends share a chunk while a larger
            // append gets a chunk of its own size.
            super(size > 1000 ? size : 1000);
            this.next = null;
        }

        public final BufferChunk getNext() {
            return this.next;
        }

        public final BufferChunk next() { return getNext(); }
    }
}
