package io.aldemex.uniplugin.lp;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.aldemex.uniplugin.bean.PaperInfo;
import io.aldemex.uniplugin.bean.PrintModel;
import io.aldemex.uniplugin.lp.abs.ABle;
import io.aldemex.uniplugin.lp.abs.LpUtilListener;

import java.util.HashMap;
import java.util.List;

/**
 * Routes every call to the ABle registered in utilsMap under the current name (TYPE_B11 or
 * TYPE_B3S, both served by JCUtils). With no matching entry, getUtilsByName returns null and the
 * delegating calls throw NullPointerException.
 */
public class PrintFactory extends ABle {

    private HashMap<String, ABle> utilsMap = new HashMap<>();

    {
        utilsMap.put(TYPE_B11, JCUtils.getInstance());
        utilsMap.put(TYPE_B3S, JCUtils.getInstance());
    }

    private ABle getUtilsByName() {
        return utilsMap.get(name);
    }

    /**
     * Records the name and settings and initializes the delegate. The name chosen here selects the
     * delegate for all later calls.
     */
    @Override
    public void initPlugin(Context context, String name, int printQuality, int printSpeed) {
        try {
            this.name = name;
            this.printQuality = printQuality;
            this.printSpeed = printSpeed;
            getUtilsByName().initPlugin(context, name, printQuality, printSpeed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLpUtilListener(LpUtilListener listener) {
        getUtilsByName().setLpUtilListener(listener);
    }

    @Override
    public void finishAndClose(Context context) {
        getUtilsByName().finishAndClose(context);
    }

    @Override
    public boolean isPrinterConnected(Context context) {
        return getUtilsByName().isPrinterConnected(context);
    }

    /**
     * 扫描设备
     */
    @Override
    public void scanDevice(Context context) {
        getUtilsByName().scanDevice(context);
    }

    @Override
    public void connectDefault(Context context) {
        getUtilsByName().connectDefault(context);
    }

    @Override
    public void connectAddress(Context context, String address) {
        getUtilsByName().connectAddress(context, address);
    }

    @Override
    public void setConfig(Context context, int printQuality, int printSpeed) {
    }

    @Override
    public void printByProtocol(Context context, PaperInfo paperInfo, List<PrintModel> printModels, int copy) {
        getUtilsByName().printByProtocol(context, paperInfo, printModels, copy);
    }

    /**
     * 打印bitmap
     */
    @Override
    public void printBitmap(Context context, Bitmap bitmap, JSONObject config) {
        getUtilsByName().printBitmap(context, bitmap, config);
    }

}
