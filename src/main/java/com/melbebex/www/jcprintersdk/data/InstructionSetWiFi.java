package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Constant;
import com.melbebex.www.jcprintersdk.WifiConnection;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The WiFi instruction set, in the frame layout of DataGenerator.
 * <p>
 * On the TCP link the connect request, the type query, the link probe (the connect request again)
 * and the type 3 heartbeat query are WiFi requests: the last octet of the printer's IP address
 * (setIpEnd), then WIFI_MARK, then the binary stream request of DataGenerator unchanged. Replies
 * are the binary stream replies unchanged, so the reply patterns here are those of Constant.
 * Everything else on the TCP link (print data, queries and settings) is plain DataSend framing.
 * <p>
 * Search (UDP) and configuration (TCP) use frames of their own; as in DataGenerator, each reply's
 * command is the request's plus one:
 * <ul>
 * <li>SEARCH: no data; reply SEARCH_REPLY, data = the printer's name in UTF-8, from the printer's
 * address.</li>
 * <li>CONFIG: data = SSID, password and printer name in UTF-8, each preceded by its length in one
 * byte; reply CONFIG_REPLY, one data byte: 0 joined the network, 1 accepted and will reappear on
 * the LAN, 2 refused.</li>
 * </ul>
 */
public class InstructionSetWiFi {
    /**
     * Second byte of every WiFi request on the TCP link, right before the frame.
     */
    public static final byte WIFI_MARK = (byte) 0xA5;

    public static final byte SEARCH = (byte) 0xB0;
    public static final byte SEARCH_REPLY = (byte) 0xB1;
    public static final byte CONFIG = (byte) 0xB2;
    public static final byte CONFIG_REPLY = (byte) 0xB3;

    /**
     * Length of the configuration reply frame.
     */
    public static final int CONFIG_REPLY_LENGTH = 8;

    private static volatile InstructionSetWiFi instance;

    /**
     * Last octet of the connected printer's IP address.
     */
    private volatile byte ipEnd = 0;

    public static InstructionSetWiFi getInstance() {
        if (instance == null) {
            synchronized (InstructionSetWiFi.class) {
                if (instance == null) {
                    instance = new InstructionSetWiFi();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the last octet of the peer of WifiConnection.socket; unchanged when there is none.
     */
    public void setIpEnd() {
        Socket socket = WifiConnection.socket;
        InetAddress peer = socket == null ? null : socket.getInetAddress();
        if (peer != null) {
            byte[] ip = peer.getAddress();
            ipEnd = ip[ip.length - 1];
        }
    }

    public byte[] connected() {
        return Constant.CONNECTED;
    }

    public byte[] getPrinterFreeResultSuccess() {
        return Constant.PRINTER_FREE_RESULT_SUCCESS;
    }

    public byte[] getPrinterTypeSuccessHead() {
        return Constant.GET_PRINTER_TYPE_SUCCESS_HEAD;
    }

    /**
     * The heartbeat query as a WiFi request.
     */
    public byte[] getPrinterAdvancedParameters() {
        return wrap(Constant.GET_PRINTER_ADVANCED_PARAMETERS);
    }

    /**
     * The connect request (also the link probe) as a WiFi request.
     */
    public byte[] getConnectInstruction() {
        return wrap(DataGenerator.generateInstruction(DataGenerator.CONNECT, 1));
    }

    /**
     * The type query as a WiFi request.
     */
    public byte[] getPrinterTypeInstruction() {
        return wrap(DataGenerator.generateInstruction(DataGenerator.TYPE, 1));
    }

    public byte[] searchRequest() {
        return DataGenerator.frame(SEARCH);
    }

    /**
     * The printer name of a search reply, or null when the bytes are not one.
     */
    public String parseSearchReply(byte[] data, int length) {
        byte[] payload = payload(SEARCH_REPLY, data, length);
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    /**
     * Null when an argument is missing or the data would not fit the frame.
     */
    public byte[] configRequest(String ssid, String password, String printerName) {
        if (ssid == null || password == null || printerName == null) {
            return null;
        }
        byte[][] fields = {ssid.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8),
                printerName.getBytes(StandardCharsets.UTF_8)};
        int size = 0;
        for (byte[] field : fields) {
            size += 1 + field.length;
        }
        if (size > 255) {
            return null;
        }
        byte[] data = new byte[size];
        int p = 0;
        for (byte[] field : fields) {
            data[p++] = (byte) field.length;
            System.arraycopy(field, 0, data, p, field.length);
            p += field.length;
        }
        return DataGenerator.frame(CONFIG, data);
    }

    /**
     * The result byte of a configuration reply, or -1 when the bytes are not one.
     */
    public int parseConfigReply(byte[] reply) {
        byte[] payload = payload(CONFIG_REPLY, reply, reply.length);
        return payload == null || payload.length != 1 ? -1 : payload[0];
    }

    private byte[] wrap(byte[] request) {
        byte[] wifiRequest = new byte[request.length + 2];
        wifiRequest[0] = ipEnd;
        wifiRequest[1] = WIFI_MARK;
        System.arraycopy(request, 0, wifiRequest, 2, request.length);
        return wifiRequest;
    }

    /**
     * The data of exactly one whole frame with the given command, or null.
     */
    private static byte[] payload(byte cmd, byte[] bytes, int length) {
        if (length < 7 || bytes[0] != DataGenerator.HEAD || bytes[1] != DataGenerator.HEAD || bytes[2] != cmd) {
            return null;
        }
        int size = bytes[3] & 0xFF;
        if (length != size + 7 || bytes[4 + size] != DataGenerator.checksum(bytes, 2, size + 2)
                || bytes[5 + size] != DataGenerator.TAIL || bytes[6 + size] != DataGenerator.TAIL) {
            return null;
        }
        byte[] data = new byte[size];
        System.arraycopy(bytes, 4, data, 0, size);
        return data;
    }
}
