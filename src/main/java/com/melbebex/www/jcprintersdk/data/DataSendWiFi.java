package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connect exchange, type query and link probe of the WiFi link: the WiFi requests of
 * InstructionSetWiFi, sent and answered as in DataSend (same lock, reply reading and timeout).
 */
public class DataSendWiFi {

    /**
     * Sends the connect request; the reply frame, or an empty array when none came.
     */
    public static byte[] getConnectData(OutputStream os, InputStream is) {
        try {
            byte[] reply = DataSend.exchange(os, is, InstructionSetWiFi.getInstance().getConnectInstruction(),
                    Constant.REPLY_TIMEOUT_MS, false, false);
            return reply != null ? reply : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Link probe: 0 connected, -3 the printer is busy with another host, -1 no or another reply.
     * cb and flag are not used.
     */
    public static int printerConnectInstructionSend(OutputStream os, InputStream is, Callback cb, boolean flag) {
        byte[] reply = getConnectData(os, is);
        if (DataCheckWiFi.isContainData(reply, InstructionSetWiFi.getInstance().connected())) {
            return 0;
        }
        return DataCheckWiFi.isContainDataHead(reply, InstructionSetWiFi.getInstance().getPrinterFreeResultSuccess(), 8) ? -3 : -1;
    }

    /**
     * Sends the type query; the reply frame when it starts with successHead (over headLength
     * bytes), else an empty array. cb and flag are not used.
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream os, InputStream is, byte[] successHead, int headLength, Callback cb, boolean flag) {
        try {
            byte[] reply = DataSend.exchange(os, is, InstructionSetWiFi.getInstance().getPrinterTypeInstruction(),
                    Constant.REPLY_TIMEOUT_MS, false, false);
            return DataCheckWiFi.isContainDataHead(reply, successHead, headLength) ? reply : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
