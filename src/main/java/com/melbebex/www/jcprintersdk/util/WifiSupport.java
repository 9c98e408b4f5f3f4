package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi radio checks for the WiFi transport.
 */
public class WifiSupport {

    /**
     * True when the phone's WiFi radio is enabled.
     */
    public static boolean isOpenWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
