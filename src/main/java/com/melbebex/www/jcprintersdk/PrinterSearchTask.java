package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Finds printers on the LAN: broadcasts the search frame of InstructionSetWiFi over UDP once a
 * second and adds every printer that answers to the list, once per address, until the time is up
 * or stop is called. The list is read by index from another thread, so it is changed only under
 * its own lock.
 */
public class PrinterSearchTask implements Runnable {
    private static final String TAG = "PrinterSearchTask";

    /**
     * System properties naming where the search frame is sent; the defaults below when unset.
     */
    public static final String SEARCH_HOST_PROPERTY = "jcprinter.wifi.search.host";
    public static final String SEARCH_PORT_PROPERTY = "jcprinter.wifi.search.port";

    public static final String DEFAULT_SEARCH_HOST = "255.255.255.255";
    public static final int DEFAULT_SEARCH_PORT = 9102;

    private static final int RESEND_MS = 1000;
    private static final int RECEIVE_WAIT_MS = 100;

    private final int timeoutMs;
    private final ArrayList<PrinterDevice> out;
    private volatile boolean stopped = false;

    public PrinterSearchTask(int timeoutMs, ArrayList<PrinterDevice> out) {
        this.timeoutMs = timeoutMs;
        this.out = out;
    }

    /**
     * Ends the search within about RECEIVE_WAIT_MS.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            datagramSocket.setBroadcast(true);
            datagramSocket.setSoTimeout(RECEIVE_WAIT_MS);
            InetAddress host = InetAddress.getByName(System.getProperty(SEARCH_HOST_PROPERTY, DEFAULT_SEARCH_HOST));
            int port = Integer.getInteger(SEARCH_PORT_PROPERTY, DEFAULT_SEARCH_PORT);
            byte[] request = InstructionSetWiFi.getInstance().searchRequest();
            byte[] buffer = new byte[512];
            long nextSend = 0;
            while (!stopped && System.currentTimeMillis() < end) {
                if (System.currentTimeMillis() >= nextSend) {
                    datagramSocket.send(new DatagramPacket(request, request.length, host, port));
                    nextSend = System.currentTimeMillis() + RESEND_MS;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    datagramSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String name = InstructionSetWiFi.getInstance().parseSearchReply(packet.getData(), packet.getLength());
                if (name != null) {
                    add(new PrinterDevice(name, packet.getAddress().getHostAddress()));
                }
            }
        } catch (IOException e) {
            LogFileUtils.e(TAG, "search failed: " + e);
        }
    }

    private void add(PrinterDevice device) {
        synchronized (out) {
            for (PrinterDevice known : out) {
                if (known.getIpAddress().equals(device.getIpAddress())) {
                    return;
                }
            }
            out.add(device);
        }
    }
}
