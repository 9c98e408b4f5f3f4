package com.melbebex.www.jcprintersdk;

/**
 * Cuts received bytes into frames (layout in Packet) and hands each one on: to the listener when
 * one is set, else to the printer's onResponse. Bytes before a header and frames with a wrong
 * checksum are skipped.
 */
public class PacketParser {
    public interface Listener {
        void onPacket(ResponsePacket packet);
    }

    private final BluetoothPrinter printer;
    private volatile Listener listener;
    private byte[] buffer = new byte[256];
    private int count = 0;
    /** Bytes at the front of buffer already cut off. */
    private int consumed = 0;

    public PacketParser(BluetoothPrinter printer) {
        this.printer = printer;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void feed(byte[] b, int off, int len) {
        if (count + len > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, count + len)];
            System.arraycopy(buffer, 0, bigger, 0, count);
            buffer = bigger;
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
        try {
            cutFrames();
        } finally {
            // Also after a receiver threw, so the frames already cut are not handed on again.
            System.arraycopy(buffer, consumed, buffer, 0, count - consumed);
            count -= consumed;
            consumed = 0;
        }
    }

    private void cutFrames() {
        while (true) {
            byte head1 = ResponsePacket.headByte1;
            byte head2 = ResponsePacket.headByte2;
            while (consumed < count && buffer[consumed] != head1) {
                consumed++;
            }
            if (count - consumed < 2) {
                return;
            }
            if (buffer[consumed + 1] != head2) {
                consumed++;
                continue;
            }
            if (count - consumed < Packet.HEADER_SIZE) {
                return;
            }
            int length = (buffer[consumed + 3] & 0xff) << 8 | buffer[consumed + 4] & 0xff;
            int total = Packet.HEADER_SIZE + length + 1;
            if (count - consumed < total) {
                return;
            }
            if (Packet.checksum(buffer, consumed + 2, consumed + total - 1) != buffer[consumed + total - 1]) {
                consumed++;
                continue;
            }
            byte[] payload = new byte[length];
            System.arraycopy(buffer, consumed + Packet.HEADER_SIZE, payload, 0, length);
            ResponsePacket packet = new ResponsePacket(buffer[consumed + 2], payload);
            consumed += total;
            deliver(packet);
        }
    }

    private void deliver(ResponsePacket packet) {
        Listener current = listener;
        if (current != null) {
            current.onPacket(packet);
        } else if (printer != null) {
            printer.onResponse(packet);
        }
    }
}
