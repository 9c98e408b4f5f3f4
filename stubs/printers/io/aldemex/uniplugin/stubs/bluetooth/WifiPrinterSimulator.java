/*
 * Test stand-in for a binary stream label printer on the local network (the WiFi variant of the
 * printers StreamPrinterSimulator stands in for): its TCP print port, its answer to the UDP search
 * and its configuration port, all on 127.0.0.1 only. The SDK is pointed at it through the
 * system properties its WiFi classes read (WifiConnection, PrinterSearchTask, ConfigureWiFiUtil).
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.PrinterSearchTask;
import com.melbebex.www.jcprintersdk.WifiConnection;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.ConfigureWiFiUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One simulated WiFi printer. Each TCP connection is served by one StreamPrinterSimulator (one
 * printer state for all connections). The connect request, the type query and, for type 3, the
 * heartbeat query are taken only behind the WiFi prefix (the printer's last address octet, then
 * InstructionSetWiFi.WIFI_MARK), every other frame only bare; frames in the wrong form are not
 * answered. Options (constructor) and changes ({@link #set}) take the keys of
 * StreamPrinterSimulator plus:
 * <ul>
 * <li>configReply (1): the result byte of the configuration reply (0 joined, 1 accepted and will
 * reappear, 2 refused); -1 closes the configuration link without a reply. After 0 or 1 the
 * printer takes the configured name (on search and as its "name");</li>
 * <li>reappearMs (1000): after reply 1, how long the printer does not answer the search.</li>
 * </ul>
 * The constructor starts it: three loopback ports, handed to the SDK through the system properties
 * (the last simulator started wins). stop() closes them and every open link; the properties stay on
 * loopback.
 */
public class WifiPrinterSimulator implements PrinterSimulator {
    private static final InetAddress LOOPBACK = loopback();

    private final StreamPrinterSimulator printer;
    private final List<Closeable> open = new ArrayList<>();
    private ServerSocket printServer;
    private ServerSocket configServer;
    private DatagramSocket searchSocket;
    private String name = "Printer";
    private int type = 3;
    private int configReply = 1;
    private long reappearMs = 1000;
    private long hiddenUntil;
    private JSONObject configured;

    public WifiPrinterSimulator(JSONObject options) throws IOException {
        printer = new StreamPrinterSimulator(new JSONObject());
        set(options);
        start();
    }

    /** Changes the printer's state; keys as in the class comment. */
    public void set(JSONObject changes) {
        JSONObject forPrinter = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                switch (change.getKey()) {
                    case "configReply":
                        configReply = changes.getIntValue("configReply");
                        break;
                    case "reappearMs":
                        reappearMs = changes.getLongValue("reappearMs");
                        break;
                    case "name":
                        name = changes.getString("name");
                        forPrinter.put(change.getKey(), change.getValue());
                        break;
                    case "type":
                        type = changes.getIntValue("type");
                        forPrinter.put(change.getKey(), change.getValue());
                        break;
                    default:
                        forPrinter.put(change.getKey(), change.getValue());
                }
            }
        }
        printer.set(forPrinter);
    }

    /** Opens the ports (new ones after a stop) and points the SDK's WiFi settings at them. */
    public synchronized void start() throws IOException {
        printServer = new ServerSocket(0, 4, LOOPBACK);
        configServer = new ServerSocket(0, 4, LOOPBACK);
        searchSocket = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        open.addAll(Arrays.asList(printServer, configServer, searchSocket));
        String host = LOOPBACK.getHostAddress();
        System.setProperty(WifiConnection.PORT_PROPERTY, String.valueOf(printServer.getLocalPort()));
        System.setProperty(PrinterSearchTask.SEARCH_HOST_PROPERTY, host);
        System.setProperty(PrinterSearchTask.SEARCH_PORT_PROPERTY, String.valueOf(searchSocket.getLocalPort()));
        System.setProperty(ConfigureWiFiUtil.CONFIG_HOST_PROPERTY, host);
        System.setProperty(ConfigureWiFiUtil.CONFIG_PORT_PROPERTY, String.valueOf(configServer.getLocalPort()));
        final ServerSocket prints = printServer;
        final ServerSocket configs = configServer;
        final DatagramSocket search = searchSocket;
        thread("wifi printer " + name, () -> accept(prints, false));
        thread("wifi printer config", () -> accept(configs, true));
        thread("wifi printer search", () -> answerSearch(search));
    }

    /** Closes the ports and drops every open link. */
    public void stop() {
        List<Closeable> all;
        synchronized (this) {
            all = new ArrayList<>(open);
            open.clear();
        }
        for (Closeable closeable : all) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The last configuration received: ssid, password and name; null before any. */
    public synchronized JSONObject configured() {
        return configured;
    }

    /** How many frames with this command the printer has taken so far (see StreamPrinterSimulator). */
    public int received(byte cmd) {
        return printer.received(cmd);
    }

    /** One TCP link: the WiFi framing in front of the stream firmware. */
    @Override
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        printer.serve(new WifiFraming(new BufferedInputStream(fromApp)), toApp);
    }

    private void accept(ServerSocket server, boolean config) {
        while (true) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                open.add(socket);
            }
            thread("wifi printer link", () -> {
                try {
                    if (config) {
                        configure(socket);
                    } else {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    synchronized (WifiPrinterSimulator.this) {
                        open.remove(socket);
                    }
                }
            });
        }
    }

    /** Reads one CONFIG frame (SSID, password, name, each behind its length) and answers it. */
    private void configure(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] rest = new byte[(head[3] & 0xFF) + 3];
        in.readFully(rest);
        byte[] frame = new byte[head.length + rest.length];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(rest, 0, frame, head.length, rest.length);
        int size = head[3] & 0xFF;
        if (head[0] != DataGenerator.HEAD || head[1] != DataGenerator.HEAD || head[2] != InstructionSetWiFi.CONFIG
                || frame[4 + size] != DataGenerator.checksum(frame, 2, size + 2)) {
            return;
        }
        String[] fields = new String[3];
        for (int i = 0, p = 4; i < fields.length; i++) {
            int length = frame[p] & 0xFF;
            fields[i] = new String(frame, p + 1, length, StandardCharsets.UTF_8);
            p += 1 + length;
        }
        int reply;
        synchronized (this) {
            configured = new JSONObject();
            configured.put("ssid", fields[0]);
            configured.put("password", fields[1]);
            configured.put("name", fields[2]);
            reply = configReply;
            if (reply == 1) {
                hiddenUntil = System.currentTimeMillis() + reappearMs;
            }
        }
        if (reply < 0) {
            return;
        }
        if (reply == 0 || reply == 1) {
            JSONObject rename = new JSONObject();
            rename.put("name", fields[2]);
            set(rename);
        }
        OutputStream out = socket.getOutputStream();
        out.write(DataGenerator.frame(InstructionSetWiFi.CONFIG_REPLY, (byte) reply));
        out.flush();
    }

    /** Answers each SEARCH datagram with the printer's name, unless it is away after a configuration. */
    private void answerSearch(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() != 7 || buffer[0] != DataGenerator.HEAD || buffer[1] != DataGenerator.HEAD
                    || buffer[2] != InstructionSetWiFi.SEARCH || buffer[3] != 0
                    || buffer[4] != DataGenerator.checksum(buffer, 2, 2)) {
                continue;
            }
            byte[] reply;
            synchronized (this) {
                if (System.currentTimeMillis() < hiddenUntil) {
                    continue;
                }
                reply = DataGenerator.frame(InstructionSetWiFi.SEARCH_REPLY, name.getBytes(StandardCharsets.UTF_8));
            }
            try {
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized boolean wifiRequest(byte cmd) {
        return cmd == DataGenerator.CONNECT || cmd == DataGenerator.TYPE || (cmd == DataGenerator.HEARTBEAT && type == 3);
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The app's bytes as the stream firmware gets them: whole frames, WiFi requests without their
     * prefix; frames in the wrong form are dropped.
     */
    private final class WifiFraming extends InputStream {
        private final InputStream in;
        private final byte prefix = LOOPBACK.getAddress()[3];
        private byte[] frame = new byte[0];
        private int at;

        WifiFraming(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (frame != null && at == frame.length) {
                frame = nextFrame();
                at = 0;
            }
            if (frame == null) {
                return -1;
            }
            int n = Math.min(len, frame.length - at);
            System.arraycopy(frame, at, b, off, n);
            at += n;
            return n;
        }

        /** The next frame taken, null at the end of the link. */
        private byte[] nextFrame() throws IOException {
            ByteArrayOutputStream before = new ByteArrayOutputStream();
            int previous = -1;
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                if (previous != (DataGenerator.HEAD & 0xFF) || b != previous) {
                    before.write(b);
                    previous = b;
                    continue;
                }
                int cmd = in.read();
                int length = cmd < 0 ? -1 : in.read();
                if (length < 0) {
                    return null;
                }
                byte[] frame = new byte[length + 7];
                frame[0] = DataGenerator.HEAD;
                frame[1] = DataGenerator.HEAD;
                frame[2] = (byte) cmd;
                frame[3] = (byte) length;
                for (int i = 4; i < frame.length; i++) {
                    int next = in.read();
                    if (next < 0) {
                        return null;
                    }
                    frame[i] = (byte) next;
                }
                byte[] seen = before.toByteArray();
                boolean prefixed = seen.length == 3 && seen[0] == prefix && seen[1] == InstructionSetWiFi.WIFI_MARK;
                if (wifiRequest((byte) cmd) ? prefixed : seen.length == 1) {
                    return frame;
                }
                before.reset();
                previous = -1;
            }
        }
    }
}
