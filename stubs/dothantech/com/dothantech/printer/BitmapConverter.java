/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.printer.BitmapConverter); called members only.
 */
package com.dothantech.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.dothantech.bluetooth.BluetoothUtils;
import com.melbebex.www.jcprintersdk.FixedBuffer;
import com.melbebex.www.jcprintersdk.Packet;
import com.melbebex.www.jcprintersdk.PrinterParams;

/**
 * Turns a label bitmap into type-99 printer commands (image commands described in Packet):
 * the settings the print parameters give, then CMD_PAGE_START, one CMD_ROW per row and
 * CMD_PAGE_END. A bitmap wider than the print head is scaled down to it; a dot is black when it
 * is mostly opaque and darker than mid grey (transparent prints white).
 */
public class BitmapConverter {
    private final PrinterParams params;
    private FixedBuffer.BufferChain commands;

    public BitmapConverter(BluetoothUtils.DeviceInfo deviceInfo, PrinterParams params) {
        this.params = params;
    }

    /** False (and no commands) for a missing or empty bitmap. */
    public boolean convert(Bitmap bitmap, Bundle printParams) {
        commands = null;
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return false;
        }
        Bitmap source = bitmap;
        int headWidth = params == null ? 0 : params.printWidth;
        if (headWidth > 0 && bitmap.getWidth() > headWidth) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * headWidth / bitmap.getWidth()));
            source = Bitmap.createScaledBitmap(bitmap, headWidth, height, true);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        FixedBuffer.BufferChain chain = new FixedBuffer.BufferChain();
        if (printParams != null) {
            appendSetting(chain, Packet.CMD_DENSITY, printParams.getInt("PRINT_DENSITY", -1));
            appendSetting(chain, Packet.CMD_SPEED, printParams.getInt("PRINT_SPEED", -1));
            appendSetting(chain, Packet.CMD_GAP_TYPE, printParams.getInt("GAP_TYPE", -1));
            int gapLength = printParams.getInt("GAP_LENGTH_01MM", -1);
            if (gapLength >= 0) {
                chain.appendPacket(new Packet(Packet.CMD_GAP_LENGTH,
                        Packet.encodeWord(Math.min(gapLength, Packet.WORD3_MAX))));
            }
            appendSetting(chain, Packet.CMD_MOTOR_MODE, printParams.getInt("MOTOR_MODE", -1));
        }
        chain.appendPacket(new Packet(Packet.CMD_PAGE_START, new byte[]{
                (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height}));
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            source.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] row = new byte[(width + 7) / 8];
            for (int x = 0; x < width; x++) {
                if (isBlack(pixels[x])) {
                    row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
            chain.appendPacket(new Packet(Packet.CMD_ROW, row));
        }
        chain.appendPacket(new Packet(Packet.CMD_PAGE_END));
        commands = chain;
        return true;
    }

    private static void appendSetting(FixedBuffer.BufferChain chain, byte command, int value) {
        if (value >= 0 && value <= 255) {
            chain.appendPacket(new Packet(command, (byte) value));
        }
    }

    private static boolean isBlack(int color) {
        if (Color.alpha(color) < 128) {
            return false;
        }
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance < 128;
    }

    /** The commands of the last convert, or null. */
    public FixedBuffer.BufferChain getCommands() {
        return commands;
    }
}
