package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a printer on the LAN. The socket is static and shared by every instance, so closing
 * any instance closes the current link.
 */
public class WifiConnection extends PrinterConnection {
    private static final String TAG = "WifiConnection";

    /**
     * System property naming the printer's TCP port; DEFAULT_PORT when unset.
     */
    public static final String PORT_PROPERTY = "jcprinter.wifi.port";

    public static final int DEFAULT_PORT = 9100;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    public static Socket socket;

    private final String address;

    public WifiConnection(String address) {
        this.address = address;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Blocks until connected or failed; a failure leaves no socket.
     */
    @Override
    public boolean connect() {
        Socket newSocket = new Socket();
        try {
            newSocket.setTcpNoDelay(true);
            newSocket.connect(new InetSocketAddress(address, Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT)), CONNECT_TIMEOUT_MS);
            socket = newSocket;
            return true;
        } catch (IOException e) {
            LogFileUtils.e(TAG, "connect failed: " + e);
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    public void close() {
        Socket oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                LogFileUtils.e(TAG, "close failed: " + e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    /**
     * Null when closed.
     */
    @Override
    public OutputStream getOutputStream() {
        Socket current = socket;
        if (current == null || !current.isConnected() || current.isClosed()) {
            return null;
        }
        try {
            return current.getOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null when closed.
     */
    @Override
    public InputStream getInputStream() {
        Socket current = socket;
        if (current == null || !current.isConnected() || current.isClosed()) {
            return null;
        }
        try {
            return current.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The phone's WiFi is still on and the socket is connected.
     */
    @Override
    public boolean isAvailable(Context ctx) {
        return WifiSupport.isOpenWifi(ctx) && isConnected();
    }
}
