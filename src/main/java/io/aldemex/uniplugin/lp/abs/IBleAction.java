package io.aldemex.uniplugin.lp.abs;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.aldemex.uniplugin.bean.PaperInfo;
import io.aldemex.uniplugin.bean.PrintModel;

import java.util.List;

/**
 * ABle implements this without defining any method, so every concrete printer class supplies the
 * full set.
 */
public interface IBleAction {
    // 打印机类型
    public static final int PrinterType = 0x0680;

    // 扫描设备
    void scanDevice(Context context);


    /**
     * auto connect last device if in cache
     */
    void connectDefault(Context context);

    /**
     * connect a device by mac address
     * @param address printer mac address
     */
    void connectAddress(Context context, String address);

    /**
     * check if printer connected
     */
    boolean isPrinterConnected(Context context);

    /**
     * finish app and close bluetooth
     */
    void finishAndClose(Context context);


    /**
     * ABle declares TYPE_B11 and TYPE_B3S as type names, and DEFAULT_QUALITY and DEFAULT_SPEED,
     * both 3.
     */
    void initPlugin(Context context, String type, int quality, int speed);

    void setConfig(Context context, int quality, int speed);

    /**
     * 设置回调监听
     * @param listener 监听器
     */
    void setLpUtilListener(LpUtilListener listener);


    void printByProtocol(Context context, PaperInfo paperInfo, List<PrintModel> content, int count);

    void printBitmap(Context context, Bitmap mBitmap, JSONObject params);
}
