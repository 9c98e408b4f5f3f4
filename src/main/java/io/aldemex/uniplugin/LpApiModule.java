/*
 * Bridges script calls to a Bluetooth label printer through the shared JCUtils instance. Each
 * exposed method first runs init, which sets up the plugin and its listener once, then forwards
 * the request. Scan and connect calls store their script callback in a pool keyed by code, and the
 * listener later pushes events to the callback stored under the matching code. Print results take
 * a separate route: image printing answers at once, while protocol and define printing keep their
 * callback in printCallback for printComplete. Activity resume reconnects the default printer, and
 * activity destroy closes it.
 */
package io.aldemex.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import io.aldemex.uniplugin.bean.DefinePrintInfo;
import io.aldemex.uniplugin.bean.PrintInfo;
import io.aldemex.uniplugin.lp.JCUtils;
import io.aldemex.uniplugin.lp.abs.ABle;
import io.aldemex.uniplugin.lp.abs.LpUtilListener;
import io.aldemex.uniplugin.utils.ScreenShotUtils;

public class LpApiModule extends WXModule {

    public static int REQUEST_CODE = 1000;
    String TAG = "LpApiModule";
    /**
     * Keyed by the CODE_ constants. A later scan or connect call replaces the callback stored for
     * its code, and events for a code with no stored callback are dropped.
     */
    private SparseArray<JSCallback> jsCallbackSparseArray = new SparseArray<>();//回调池
    private static final int CODE_PERMISSION = 101;//权限
    private static final int CODE_SCAN = 100;//扫描设备
    private static final int CODE_CONNECT = 200;//连接设备
    private static final int CODE_DISCONNECT = 300;//断开设备
    private static final int CODE_RECEIVE_DATA = 400;//设备数据
    private static final int CODE_SEND_DATA = 500;//发送数据到设备

    private JCUtils jcUtils = JCUtils.getInstance();
    /**
     * Set only by printByProtocol and printByDefine and read only by printComplete, so a newer
     * print call redirects later completions to its own caller.
     */
    private JSCallback printCallback;
    @Override
    public void onActivityStart() {
        super.onActivityStart();
    }

    /**
     * Guards the one-time plugin setup in init; the permission check above it still runs on every
     * call.
     */
    private boolean isInit=true;
    /**
     * 蓝牙连接初始化
     */
    private void init(){
        // On Android 6 and later, Bluetooth scan results need coarse location permission at
        // runtime. The request is not awaited, so setup below goes ahead whether or not it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) mWXSDKInstance.getContext()).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x001);
            }
        }

        if(isInit) {
            // The listener is registered right after setup so events from the first scan or
            // connect reach btUtilListener. isInit is cleared only after both calls return, so an
            // exception leaves it set and the next call retries the setup.
            jcUtils.initPlugin(mWXSDKInstance.getContext(),"type", ABle.DEFAULT_QUALITY, ABle.DEFAULT_SPEED);
            jcUtils.setLpUtilListener(btUtilListener);
            isInit=false;
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        try {
            // Reconnects on every resume; a failure is only logged so the activity still resumes.
            // init loads the saved printer the first time.
            init();
            jcUtils.connectDefault(mWXSDKInstance.getContext());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Closes the printer link when the hosting activity goes away.
        jcUtils.finishAndClose(mWXSDKInstance.getContext());
    }

    /**
     * Turns printer events into JSON and routes them through callbackObject; events whose handlers
     * here are empty never reach script.
     */
    private LpUtilListener btUtilListener = new LpUtilListener() {
        @Override
        public void onScanDevices(BluetoothDevice device, int rssi) {
            JSONObject data=new JSONObject();
            data.put("name",device.getName());
            data.put("rssi",rssi);
            data.put("address",device.getAddress());
            // Fires once per device found, so the kept-alive scan callback receives one object per
            // device.
            callbackObject(CODE_SCAN,data);
        }

        @Override
        public void onLeScanStart() {

        }

        @Override
        public void onLeScanStop() {

        }

        @Override
        public void onConnecting(BluetoothDevice device) {

        }

        @Override
        public void onConnected() {
            JSONObject data=new JSONObject();
            data.put("isConnect",true);
            callbackObject(CODE_CONNECT,data);
        }

        @Override
        public void onDisConnected() {
            JSONObject data=new JSONObject();
            data.put("isConnect",false);
            // Disconnection is reported to the connect callback as isConnect false, so that one
            // callback sees both states.
            callbackObject(CODE_CONNECT,data);
        }

        @Override
        public void onDisConnecting(BluetoothDevice device) {
            JSONObject data=new JSONObject();
            data.put("isConnect",false);
            // Unlike onDisConnected, this reports under CODE_DISCONNECT rather than CODE_CONNECT.
            callbackObject(CODE_DISCONNECT,data);
        }

        @Override
        public void onReceiveData(String requestNo, byte[] data) {

        }

        @Override
        public void sendDataStatue(boolean isSuccess) {
            // Sends the bare boolean rather than a JSON object.
            callbackObject(CODE_SEND_DATA,isSuccess);
        }

        @Override
        public void printComplete(boolean isPrintSuccess, int pageCount, int errorCode) {
            try {
                // With no callback from printByProtocol or printByDefine there is nobody to report
                // to, and the printing flag is left unchanged.
                if(printCallback == null){
                    return;
                }
                Log.i(TAG, "当前打印到   "+pageCount+"  张，是否打印成功："+isPrintSuccess+"，错误码"+errorCode);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("isPrintSuccess", isPrintSuccess);
                jsonObject.put("index", pageCount);
                jsonObject.put("errorCode", errorCode);

                // The printing flag is cleared before reporting, and invokeAndKeepAlive lets the
                // same callback receive later completions, with pageCount sent as index.
                jcUtils.setPrinting(false);
                printCallback.invokeAndKeepAlive(jsonObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * 扫描设备
     * @param back
     */
    @JSMethod(uiThread = false)
    public void scanDevice(JSCallback back){
        try {
            init();
            // Stored before scanning starts so the first onScanDevices result already has a
            // callback to reach.
            jsCallbackSparseArray.put(CODE_SCAN, back);//保存回调
            jcUtils.scanDevice(mWXSDKInstance.getContext());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 连接设备
     */
    @JSMethod(uiThread = false)
    public void connectDevice(JSONObject param, JSCallback back){
        try {
            String address = param.getString("address");
            init();
            jsCallbackSparseArray.put(CODE_CONNECT, back);//保存回调
            jcUtils.connectAddress(mWXSDKInstance.getContext(), address);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 判断蓝牙打印机是否已连接/可用
     */
    @JSMethod(uiThread = false)
    public boolean isConnected(JSONObject param, JSCallback back){
        // Answers synchronously through the return value. The callback argument is never invoked,
        // and any exception reads as not connected.
        try {
            init();
            return jcUtils.isPrinterConnected(mWXSDKInstance.getContext());
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打印图片，该图片为getElementById()内封装的View
     * @param param
     * @param myJSCallback
     */
    @JSMethod()
    public void print(JSONObject param, JSCallback myJSCallback){
        try {
            init();
            printImage(param, myJSCallback);
        }catch (Exception e){
            e.printStackTrace();
            // printImage catches its own errors, so this branch only sees failures thrown by init.
            Toast.makeText(mWXSDKInstance.getContext(),"打印失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打印图片，该图片为getElementById()内封装的View
     * @param param
     * @param myJSCallback
     */
    private void printImage(JSONObject param, JSCallback myJSCallback){
        try {
            // param must carry el.ref naming a rendered component and may carry width; getIntValue
            // yields 0 when width is absent.
            String ref = param.getJSONObject("el").getString("ref");
            int width = param.getIntValue("width");

            Log.i(TAG, "ref:" + ref);
            WXComponent component = findComponent(ref);
            View hostView = component.getHostView();
            Bitmap bitmap = ScreenShotUtils.viewConversionBitmap(hostView);

            Log.i(TAG,"图片尺寸为："+"width:"+bitmap.getWidth()+"，height："+bitmap.getHeight());
            Log.i(TAG,"输入尺寸为："+"width:"+width+"，height："+0);

            int height;
            // Width 0 falls back to a fixed 320 by 240, which ignores the view's aspect ratio.
            // Otherwise the height keeps the ratio: width 384 on a 768 by 1000 capture gives
            // 384/768 = 0.5, times 1000, so height 500.
            if(width == 0){
                width = 320;
                height = 240;
            }else{
                height = (int) (((float)width / (float)bitmap.getWidth()) * bitmap.getHeight());
            }

            bitmap = ScreenShotUtils.imageScale(bitmap, width, height);

            Log.i(TAG,"打印尺寸为："+"width:"+width+"，height："+height);

            // Success is reported as soon as printBitmap returns, without waiting for
            // printComplete.
            jcUtils.printBitmap(mWXSDKInstance.getContext(), bitmap, param);

            if(myJSCallback!=null){
                JSONObject json=new JSONObject();
                json.put("isSuccess",true);
                myJSCallback.invoke(json);
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mWXSDKInstance.getContext(),"打印失败",Toast.LENGTH_SHORT).show();
            if(myJSCallback!=null){
                JSONObject json=new JSONObject();
                json.put("isSuccess",false);
                myJSCallback.invoke(json);
            }
        }
    }

    /**
     * 打印图文，图文异步
     * @param printInfo
     * @param myJSCallback
     */
    @JSMethod()
    public void printByProtocol(JSONObject printInfo, JSCallback myJSCallback){
        try {
            init();
            PrintInfo info = JSONObject.toJavaObject(printInfo, PrintInfo.class);
            jcUtils.printByProtocol(mWXSDKInstance.getContext(), info);
            // The callback is stored only if printByProtocol returns without throwing. On failure
            // the previous printCallback stays in place and nothing is sent to script.
            printCallback = myJSCallback;
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mWXSDKInstance.getContext(),"打印失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打印标签，自定义打印
     * @param printInfo
     * @param myJSCallback
     */
    @JSMethod()
    public void printByDefine(JSONObject printInfo, JSCallback myJSCallback){
        try {
            init();
            DefinePrintInfo info = JSONObject.toJavaObject(printInfo, DefinePrintInfo.class);
            jcUtils.printByDefine(mWXSDKInstance.getContext(), info);
            // Same order as printByProtocol: a failed request leaves printCallback unchanged.
            printCallback = myJSCallback;
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mWXSDKInstance.getContext(),"打印失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 回调给界面的Object数据
     * @param code  返回的标识
     * @param data  返回的数据
     */
    private void callbackObject(int code,Object data){
        if (jsCallbackSparseArray == null)
            return;
        JSCallback jsCallback = jsCallbackSparseArray.get(code);
        if (jsCallback != null) {
            // A null payload is replaced by a placeholder message, so script always receives some
            // value.
            if (data == null) {
                data = "back is null!";
            }
            jsCallback.invokeAndKeepAlive(data);
        }
    }
}
