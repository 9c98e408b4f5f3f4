package com.melbebex.www.jcprintersdk.util;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Hands network credentials to a printer. The phone is expected to be on the printer's own
 * hotspot, so by default the printer is the WiFi gateway; the configuration frame goes to it over
 * TCP and one reply frame comes back (both in InstructionSetWiFi).
 */
public class ConfigureWiFiUtil {
    private static final String TAG = "ConfigureWiFiUtil";

    /**
     * System properties naming the printer's configuration address and port. Without the host
     * property the gateway of the current WiFi network is used; without the port property
     * DEFAULT_CONFIG_PORT.
     */
    public static final String CONFIG_HOST_PROPERTY = "jcprinter.wifi.config.host";
    public static final String CONFIG_PORT_PROPERTY = "jcprinter.wifi.config.port";

    public static final int DEFAULT_CONFIG_PORT = 9101;

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int REPLY_TIMEOUT_MS = 10000;

    /**
     * Set true when the printer accepts the credentials.
     */
    public static volatile boolean isConfigurationSuccess = false;

    private static volatile ConfigureWiFiUtil instance;

    public static ConfigureWiFiUtil getInstance() {
        if (instance == null) {
            synchronized (ConfigureWiFiUtil.class) {
                if (instance == null) {
                    instance = new ConfigureWiFiUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the printer's answer: 0 joined the network, 1 accepted and will reappear on the LAN,
     * 2 refused; or 3 when no valid answer came in time, 4 when the printer cannot be reached (WiFi
     * off, no gateway, connect failed), -1 for credentials that do not fit the frame or a failure
     * after connecting.
     */
    public int configDevice(Application app, String ssid, String password, String printerName) {
        if (!WifiSupport.isOpenWifi(app)) {
            return 4;
        }
        byte[] request = InstructionSetWiFi.getInstance().configRequest(ssid, password, printerName);
        if (request == null) {
            return -1;
        }
        String host = System.getProperty(CONFIG_HOST_PROPERTY);
        if (host == null) {
            host = gatewayAddress(app);
        }
        if (host == null) {
            return 4;
        }
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(host, Integer.getInteger(CONFIG_PORT_PROPERTY, DEFAULT_CONFIG_PORT)), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                LogFileUtils.e(TAG, "connect failed: " + e);
                return 4;
            }
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            OutputStream os = socket.getOutputStream();
            os.write(request);
            os.flush();
            byte[] reply = new byte[InstructionSetWiFi.CONFIG_REPLY_LENGTH];
            try {
                new DataInputStream(socket.getInputStream()).readFully(reply);
            } catch (IOException e) {
                LogFileUtils.e(TAG, "no reply: " + e);
                return 3;
            }
            int result = InstructionSetWiFi.getInstance().parseConfigReply(reply);
            if (result == 0 || result == 1) {
                isConfigurationSuccess = true;
                return result;
            }
            return result == 2 ? 2 : 3;
        } catch (IOException e) {
            LogFileUtils.e(TAG, "configuration failed: " + e);
            return -1;
        }
    }

    /**
     * The current WiFi network's gateway as dotted text, or null when there is none.
     */
    private static String gatewayAddress(Application app) {
        WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        int g = dhcpInfo.gateway;
        return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >>> 24) & 0xFF);
    }
}
