/*
 * Drives a Bluetooth label printer through the printer SDK's JCAPI handle. initPlugin loads the
 * last printer address, name, quality and speed from SharedPreferences, builds the connection and
 * print callbacks, and registers a receiver for discovery, pairing, bond and ACL broadcasts.
 * scanDevice starts discovery, and the receiver reports matching printers to lpUtilListener;
 * connectAddress pairs with a printer, and the receiver opens it once bonding completes.
 * printByProtocol draws a list of models onto one page and commits the job; the two batch methods
 * repeat it on a worker thread, sharing isPrinting, isPrintFailed, errorCode and printIndex with
 * the print callback. initPlugin must run first because api, mBluetoothAdapter and mPrintCallback
 * are only assigned there, and finishAndClose closes the SDK, unregisters the receiver and saves
 * the settings.
 */
package io.aldemex.uniplugin.lp;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.JCAPI;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.EncodeUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import io.aldemex.uniplugin.bean.DefinePrintInfo;
import io.aldemex.uniplugin.bean.PaperInfo;
import io.aldemex.uniplugin.bean.PrintBean;
import io.aldemex.uniplugin.bean.PrintInfo;
import io.aldemex.uniplugin.bean.PrintModel;
import io.aldemex.uniplugin.lp.abs.ABle;
import io.aldemex.uniplugin.lp.abs.LpUtilListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Singleton printer backend; name, printQuality, printSpeed, lpUtilListener, the preference keys
 * and PrinterType are not declared here and come from ABle.
 */
public class JCUtils extends ABle {

    private final static String TAG = "JCUtils";

    private static final String V24_PRINT_BROADCAST = "v24_print_broadcast";

    private static JCUtils jcUtils;

    private JCUtils() {
    }

    /**
     * Created lazily on the first call, and every later call returns the same object, so every
     * caller shares one connection and one set of print flags.
     */
    public static JCUtils getInstance() {
        if (null == jcUtils) {
            jcUtils = new JCUtils();
        }
        return jcUtils;
    }

    /**
     * Default adapter assigned in initPlugin; Android returns null here on devices without
     * Bluetooth.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Registered by initBroadCast and removed by unregister; both must use the same Context.
     */
    private BroadcastReceiver mReceiver;
    /**
     * SDK handle, null until initPlugin runs; every print and connect call goes through it.
     */
    private JCAPI api = null;
    /**
     * 打印回调
     */
    private PrintCallback mPrintCallback = null;
    /**
     * Driven only by the SDK connection callback (onConnectSuccess and onDisConnect), not by the
     * ACL broadcasts handled in the receiver.
     */
    private boolean isConnected;
    /**
     * Devices reported during the current scan; scanDevice clears it, and ACTION_FOUND uses it to
     * drop repeats.
     */
    final List<BluetoothDevice> listDevice = new ArrayList<>();
    /**
     * MAC of the target printer. It is loaded from preferences, replaced by connectAddress and
     * saved by finishCommit, and the receiver ignores pairing, bond and ACL events for any other
     * address (compared case-insensitively).
     */
    private String mAddress = null;
    /**
     * Set by onAbnormalResponse and cleared at the start of each job and each batch; the batch
     * loops stop on the next bean once it is true.
     */
    private boolean isPrintFailed = false;
    /**
     * Set by the batch print methods. Only setPrinting clears it, so until the caller calls
     * setPrinting(false), or a batch ends on an exception, every later batch is refused.
     */
    private boolean isPrinting = false;
    /**
     * Stays -1 until onAbnormalResponse stores an SDK code; each batch resets it, so success
     * reports normally carry -1.
     */
    private int errorCode = -1;
    /**
     * 1-based count of pages sent by the running batch (printByProtocol(Context, PrintInfo) or
     * printByDefine). onAbnormalResponse reports this field.
     */
    private int printIndex = 0;

    /**
     * The name, quality and speed arguments are not read; loadDefaultConfig overwrites those
     * fields from preferences.
     */
    @Override
    public void initPlugin(Context context, String name, int printQuality, int printSpeed) {
        // Loaded before anything else so that mAddress is ready for connectDefault and for the
        // receiver's address checks.
        loadDefaultConfig(context);
        // Only connect and disconnect are handled: each one flips isConnected and shows a toast,
        // and the other SDK notifications are ignored.
        Callback callback = new Callback() {
            @Override
            public void onPrinterIsFree(int isFree) {
            }

            @Override
            public void onConnectSuccess(String address, int connectionType) {
                isConnected = true;
                Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onHeartDisConnect() {

            }

            @Override
            public void onCoverStatus(int coverStatus) {

            }

            @Override
            public void onElectricityChange(int powerLevel) {

            }

            @Override
            public void onDisConnect() {
                isConnected = false;
                Toast.makeText(context, "连接断开", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaperStatus(int paperStatus) {

            }
        };
        // Passed to every commitJob, so page completion and abnormal responses from all print
        // paths arrive here.
        mPrintCallback = new PrintCallback() {
            @Override
            public void onPrintPageCompleted() {
                // Ends the SDK job after each completed page; each printByProtocol call opens its
                // own job with startJob.
                api.endJob();
            }

            @Override
            public void onAbnormalResponse(int code) {
                Log.d(TAG, "打印测试-取消打印-异常回调: " + code);
                // Records the code and marks the failure before reporting it, so a batch thread
                // that wakes from its sleep sees isPrintFailed and does not also report success.
                errorCode = code;
                isPrintFailed = true;
                // Reports the 1-based index of the page that was last sent, e.g. 2 if the failure
                // comes while the second bean is printing.
                lpUtilListener.printComplete(false, printIndex, errorCode);
                Log.d(TAG, "打印测试-取消打印-异常回调-结束任务: " + api.endJob());
            }

            @Override
            public void onPageNumberReceivingTimeout() {

            }

            @Override
            public void onPrintProgress(int progress) {

            }

            @Override
            public void onRibbonUsed(double usedMetres) {

            }
        };
        // The callback is handed to the SDK here; connection events are only seen if initPlugin
        // has run.
        api = JCAPI.getInstance(callback);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registers on the passed Context, so finishAndClose must later receive the same Context
        // to unregister it.
        initBroadCast(context);
    }

    /**
     * Reads the same preferences file (named by the app_name resource) that finishCommit writes;
     * on first run mAddress and name are null and quality and speed are -1.
     */
    private void loadDefaultConfig(Context context) {
        //初始化上次连接的配置
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        mAddress = sharedPreferences.getString(KeyLastPrinterMac, null);
        name = sharedPreferences.getString(KeyLastPrinterName, null);
        printQuality = sharedPreferences.getInt(KeyPrintQuality, -1);
        printSpeed = sharedPreferences.getInt(KeyPrintSpeed, -1);
    }

    @Override
    public void setLpUtilListener(LpUtilListener listener) {
        this.lpUtilListener = listener;
    }

    /**
     * Runs in the order close, unregister, save; an exception in any step skips the steps after
     * it.
     */
    @Override
    public void finishAndClose(Context context) {
        try {
            api.close();
            unregister(context);
            finishCommit(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quality and speed are always written, but the address and name only when an address exists,
     * so saving without a chosen printer keeps the previously stored one; apply writes in the
     * background.
     */
    private void finishCommit(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    context.getResources().getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KeyPrintQuality, printQuality);
            editor.putInt(KeyPrintSpeed, printSpeed);
            if (!TextUtils.isEmpty(mAddress)) {
                editor.putString(KeyLastPrinterMac, mAddress);
                editor.putString(KeyLastPrinterName, name);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPrinterConnected(Context context) {
        // Returns the flag from the SDK callback without querying the adapter; the Context is not
        // used.
        return isConnected;
    }

    public boolean isPrintFailed() {
        return isPrintFailed;
    }

    /**
     * 扫描设备
     */
    @Override
    public void scanDevice(final Context context) {
        // Clearing first lets devices found in an earlier scan be reported again.
        listDevice.clear();
        if (mBluetoothAdapter.isEnabled()) {
            // Discovery needs the location permission; results do not come back here but arrive as
            // ACTION_FOUND broadcasts in the receiver.
            AndPermission.with(context).runtime().permission(Permission.Group.LOCATION).onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    //先取消扫描
                    mBluetoothAdapter.cancelDiscovery();
                    //扫描蓝牙设备
                    mBluetoothAdapter.startDiscovery();
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    Toast.makeText(context, "请开启位置权限,用于搜索蓝牙设备", Toast.LENGTH_SHORT).show();
                }
            }).start();
        } else {
            Toast.makeText(context, "请开启蓝牙", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void connectDefault(Context context) {
        // Does nothing when no address is saved; the Context must be an Activity, otherwise the
        // cast fails and the exception is only logged.
        try {
            if (!TextUtils.isEmpty(mAddress)) {
                api.openPrinterByAddress(((Activity) context).getApplication(), mAddress, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectAddress(Context context, String address) {
        try {
            if (!TextUtils.isEmpty(address)) {
                // Stored before pairing so that the receiver's pairing-request and bond-state
                // handlers recognise this device.
                this.mAddress = address;
                //取消正在进行的扫描
                if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
                BluetoothDevice mDeviceChosen = mBluetoothAdapter.getRemoteDevice(address);
                //这里绑定蓝牙数据需要和设备配对，已配对的跳过
                if (mDeviceChosen.getBondState() == BluetoothDevice.BOND_NONE) {
                    boolean bondSuccess = createBond(mDeviceChosen.getClass(), mDeviceChosen);
                    if (bondSuccess) Toast.makeText(context, "开始配对", Toast.LENGTH_SHORT).show();
                    else Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
                }
                //已配对，可连接打印机
                if (mDeviceChosen.getBondState() == BluetoothDevice.BOND_BONDED) {
                    api.openPrinterByAddress(((Activity) context).getApplication(), this.mAddress, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setConfig(Context context, int printQuality, int printSpeed) {
        // Stored and saved at once, unlike the connection details, which are only saved on close
        // or here.
        this.printQuality = printQuality;
        this.printSpeed = printSpeed;
        finishCommit(context);
    }

    @Override
    public void printByProtocol(Context context, PaperInfo paperInfo, List<PrintModel> printModels, int copy) {
        // Builds one SDK job with a single page: startJob, startPage, one draw per model, endPage,
        // then commitJob. Exceptions are logged and rethrown so that the batch threads can report
        // a failure.
        try {
            // Reset for each job, so within a batch a failure is only seen if it arrives before
            // the next page is sent.
            isPrintFailed = false;
            api.startJob(paperInfo.width, paperInfo.height, paperInfo.orientation);
            api.startPage();
            //组装数据
            for (PrintModel model : printModels) {
                // Any model with empty contentValue is skipped whatever its type, so even a line
                // model needs some content to be drawn.
                if (TextUtils.isEmpty(model.contentValue)) continue;
                switch (model.type) {
                    case PrintModel.TYPE_TEXT://文本
                        // Draws the text in the model's box, with the alignment narrowed to a byte
                        // and the font chosen by getTypeface.
                        api.drawText(model.contentValue,
                                model.x,
                                model.y,
                                model.width,
                                model.height,
                                model.scale,
                                0,
                                1.0f,
                                (byte) model.alignment,
                                model.orientation,
                                1,
                                true,
                                getTypeface(model.typeface));
                        // For typeface 3 a line is drawn under the text: with y 10 and scale 3 it
                        // runs at y 13.9 from x to x plus width, 0.2 thick.
                        if (model.typeface == 3) {//字体类型3额外绘制下划线
                            double underlineY = model.y + model.scale * 1.3f;
                            double underlineEndX = model.x + model.width;
                            api.drawLine(model.x, underlineY, underlineEndX, underlineY, 0.2, 0);
                        }
                        break;
                    case PrintModel.TYPE_BARCODE://一维条码
                        // Every one-dimensional barcode is encoded as CODE_128, whatever the
                        // content.
                        api.drawBarCode(model.contentValue,
                                EncodeUtil.CODE_128,
                                model.x,
                                model.y,
                                model.width,
                                model.height,
                                model.scale,
                                2,
                                0,
                                model.orientation);
                        break;
                    case PrintModel.TYPE_QR_CODE://二维码
                        // QR codes use width as their size; the model's height is ignored.
                        api.drawQrCode(model.contentValue, model.x, model.y, model.width, model.orientation);
                        break;
                    case PrintModel.TYPE_LINE://线条
                        // The end X is relative to x, but the end Y is the model's height taken as
                        // an absolute coordinate: x 2, y 5, width 20, height 5 gives a horizontal
                        // line from (2,5) to (22,5).
                        double endPointX = model.x + model.width;
                        double endPointY = model.height;
                        // scale goes in the same argument slot that the underline call fills with
                        // 0.2.
                        api.drawLine(model.x, model.y, endPointX, endPointY, model.scale, 0);
                        break;
                    default:
                        // Unknown types are logged and skipped, and the rest of the page is still
                        // printed.
                        Log.e(TAG, "收到不支持的打印数据：" + model.toString());
                        break;
                }
            }
            api.endPage();
            // A copy count of zero or less becomes one (0 gives 1, 3 gives 3); the paper type code
            // and density come from paperInfo.
            api.commitJob(copy <= 0 ? 1 : copy, paperInfo.type.getCode(), paperInfo.printDensity, mPrintCallback);
            Log.e(TAG, "打印命令传输完成");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Batch print on a background thread. For each bean it parses the models into printInfo, sends
     * one job, waits paperInfo.duration ms, then reports success with the running index unless
     * onAbnormalResponse has reported that page as failed, which stops the batch. An exception
     * ends the batch with a failure report.
     */
    public void printByProtocol(Context context, PrintInfo printInfo) {
        try {
            // Refuses a second batch while one is marked as running; the flag is set on the
            // caller's thread, before the worker starts.
            if (isPrinting) {
                Toast.makeText(context, "打印中，请等待本次任务完成\n终止任务请重启打印机", Toast.LENGTH_SHORT).show();
                return;
            }
            isPrinting = true;
            isPrintFailed = false;
            errorCode = -1;
            // Runs on its own thread because each page blocks for paperInfo.duration milliseconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The counter is reset on the worker thread, so it starts at zero for every
                    // batch.
                    printIndex = 0;
                    try {
                        PaperInfo paperInfo = printInfo.getPaper();
                        for (Object o : printInfo.getPrintBeans()) {
                            // onAbnormalResponse has already reported the failed page.
                            if (isPrintFailed) {
                                return;
                            }
                            // Incremented before sending, so the first bean is reported as 1 by
                            // both the success report and onAbnormalResponse.
                            printIndex++;
                            // parsePrintBean must run before getModel so that getModel returns
                            // this bean's models.
                            printInfo.parsePrintBean(o);
                            Log.e(TAG, "开始发送打印命令");
                            // One job is sent per bean; an exception from it jumps to the catch
                            // block below and ends the batch.
                            printByProtocol(context, paperInfo, printInfo.getModel(), printInfo.getCopies());
                            // The wait gives the printer time to finish and lets
                            // onAbnormalResponse set isPrintFailed before the page is reported.
                            Thread.sleep(paperInfo.duration);
                            // Success is reported only if no abnormal response arrived during the
                            // wait.
                            if (!isPrintFailed) lpUtilListener.printComplete(true, printIndex, errorCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The busy flag is cleared before the failure is reported, so the listener
                        // can start a new batch from its callback.
                        setPrinting(false);
                        lpUtilListener.printComplete(false, printIndex, errorCode);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the PrintInfo batch, but the models come directly from each PrintBean.
     */
    public void printByDefine(Context context, DefinePrintInfo printInfo) {
        try {
            // Same single-batch guard and reset as printByProtocol(Context, PrintInfo).
            if (isPrinting) {
                Toast.makeText(context, "打印中，请等待本次任务完成", Toast.LENGTH_SHORT).show();
                return;
            }
            isPrinting = true;
            isPrintFailed = false;
            errorCode = -1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PaperInfo paperInfo = printInfo.getPaper();
                        List<PrintBean> printBeans = printInfo.getPrintBeans();
                        // Reset inside the try on the worker thread; if reading the beans throws,
                        // a failure is reported with index 0.
                        printIndex = 0;
                        for (PrintBean printBean : printBeans) {
                            if (isPrintFailed) {
                                return;
                            }
                            printIndex++;
                            Log.e(TAG, "开始发送打印命令");
                            // Each bean's model list is sent as it is, with no parsing step.
                            printByProtocol(context, paperInfo, printBean.model, printInfo.getCopies());
                            Thread.sleep(paperInfo.duration);
                            // Reports success after the wait unless a failure was recorded, as in
                            // the other batch.
                            if (!isPrintFailed) lpUtilListener.printComplete(true, printIndex, errorCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setPrinting(false);
                        lpUtilListener.printComplete(false, printIndex, errorCode);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印bitmap
     */
    @Override
    public void printBitmap(Context context, Bitmap bitmap, JSONObject config) {
        try {
            // Paper settings and copies are read from the same config object; missing keys become
            // 0.
            PaperInfo paperInfo = initPaper(config);
            int copy = config.getIntValue("copies");
            //绘制点阵图
            api.startJob(paperInfo.width, paperInfo.height, paperInfo.orientation);
            api.startPage();
            // Integer division happens before the conversion, so the pixel size is divided by 10
            // with the remainder dropped: 384 by 245 px gives 38.0 by 24.0.
            double width = bitmap.getWidth() / 10;
            double height = bitmap.getHeight() / 10;
            // The bitmap is placed at the page origin; unlike printByProtocol, errors here are
            // only logged and never reach the caller.
            api.drawBitmap(bitmap, 0, 0, width, height, 0);
            api.endPage();
            Log.e(TAG, "当前的纸张类型：" + api.getLabelType());
            // Same copy rule as printByProtocol: counts of zero or less print once.
            api.commitJob(copy <= 0 ? 1 : copy, paperInfo.type.getCode(), paperInfo.printDensity, mPrintCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化纸张
     */
    private PaperInfo initPaper(JSONObject config) {
        // fastjson's getIntValue returns 0 for a missing key, so every absent setting becomes 0,
        // including the duration the batches sleep for.
        int paperWidth = config.getIntValue("paperWidth");//纸张宽度
        int paperHeight = config.getIntValue("paperHeight");//纸张高
        int orientation = config.getIntValue("orientation");//打印方向
        int paperType = config.getIntValue("paperType");//纸张类型
        int printDensity = config.getIntValue("printDensity");//浓度
        int duration = config.getIntValue("duration");//时间间隔毫秒
        // The constructor takes type, width, height, orientation, density, duration, which is not
        // the order the values are read in.
        return new PaperInfo(paperType, paperWidth, paperHeight, orientation, printDensity, duration);
    }

    /**
     * Maps model typeface codes 2 to bold, 3 to sans serif (which printByProtocol also
     * underlines), 4 to serif and 5 to monospace; any other value gives the default face.
     */
    private Typeface getTypeface(int type) {
        Typeface typeface = Typeface.DEFAULT;
        switch (type) {
            case 2:
                typeface = Typeface.DEFAULT_BOLD;
                break;
            case 3:
                typeface = Typeface.SANS_SERIF;
                break;
            case 4:
                typeface = Typeface.SERIF;
                break;
            case 5:
                typeface = Typeface.MONOSPACE;
                break;
        }
        return typeface;
    }

    /**
     * 获取蓝牙设备
     */
    public static BluetoothDevice hasBlueConnect(BluetoothAdapter adapter) {
        // Returns the first bonded device that isConnect reports as connected, or null if there is
        // none.
        Set<BluetoothDevice> bluetoothDevices = adapter.getBondedDevices();
        if (bluetoothDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                if (isConnect(bluetoothDevice)) {
                    return bluetoothDevice;
                }
            }
        }
        return null;
    }

    /**
     * Calls the hidden BluetoothDevice.isConnected method through reflection; a missing method or
     * an access or invocation error is logged and gives false.
     */
    public static boolean isConnect(BluetoothDevice bluetoothDevice) {
        Method isConnectedMethod = null;
        boolean isConnected = false;
        try {
            isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected",
                    (Class[]) null);
            isConnectedMethod.setAccessible(true);
            isConnected = (boolean) isConnectedMethod.invoke(bluetoothDevice,
                    (Object[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // Looks up the public no-argument createBond method by reflection and returns its result;
        // lookup or invocation errors reach the caller, which connectAddress catches.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // Invokes removeBond by reflection and returns its result; errors are passed to the
        // caller.
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice, String pin) {
        // The result of the reflected setPin call is only logged; the method returns true even
        // when the call throws.
        try {
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            // The PIN is converted with the platform default charset.
            Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
            Log.e("returnValue", "" + returnValue);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
        // Invokes cancelPairingUserInput by reflection and returns its result; errors are passed
        // to the caller.
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
        return returnValue.booleanValue();
    }

    public static boolean cancelBondProcess(Class<?> btClass, BluetoothDevice device) throws Exception {
        // Invokes cancelBondProcess by reflection and returns its result; errors are passed to the
        // caller.
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
        return returnValue.booleanValue();
    }

    public static void setPairingConfirmation(Class<?> btClass,
                                              BluetoothDevice device, boolean isConfirm) throws Exception {
        // Needs the declared setPairingConfirmation(boolean) method; a missing method or a failed
        // call throws to the caller.
        Method setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation",
                boolean.class);
        setPairingConfirmation.invoke(device, isConfirm);
    }

    //注册蓝牙扫描、配对及连接状态广播
    private void initBroadCast(Context context) {
        //设置广播信息过滤
        IntentFilter intentFilter = new IntentFilter();
        // Discovery results, link-level connects and disconnects, and bond changes drive scanning,
        // auto-connect and the listener callbacks.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);//每搜索到一个设备就会发送一个该广播
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_PAIRING_REQUEST became public API in Android 4.4 (KITKAT), so it is only
        // registered from that version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);//android4.4以上的配对请求
        }
        //实例化广播则定义广播
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every handled action carries the device in EXTRA_DEVICE, so it is read once
                // before the action branches.
                String action = intent.getAction();
                //获取到配对的远程设备
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    //添加搜索到的设备
                    String name = remoteDevice.getName();
                    //这里把蓝牙过滤了 只取打印类（1664 = 成像类打印机）
                    final boolean isPrinterClass = remoteDevice.getBluetoothClass().getDeviceClass() == PrinterType;
                    // Duplicates are caught with contains, because BluetoothDevice equality
                    // compares addresses; unnamed devices and devices outside the printer class
                    // are skipped.
                    if (!listDevice.contains(remoteDevice) && !TextUtils.isEmpty(name) && isPrinterClass) {
                        listDevice.add(remoteDevice);
                        lpUtilListener.onScanDevices(remoteDevice, 50);
                        Log.i("LpApiModule", remoteDevice.getName() + "   device:" + remoteDevice.toString());
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {//兼容4.4以上
                    // A null address or a device other than mAddress returns early, so other
                    // devices get the normal system pairing dialog.
                    String address = remoteDevice.getAddress();
                    //只处理本插件发起配对的打印机，其他设备交给系统配对框
                    if (address == null || !address.equalsIgnoreCase(mAddress)) {
                        return;
                    }
                    try {
                        // The PIN is supplied and the pairing confirmed without user input, and
                        // only then is the broadcast aborted so the system dialog does not appear.
                        setPin(remoteDevice.getClass(), remoteDevice, "0000");
                        setPairingConfirmation(remoteDevice.getClass(), remoteDevice, true);
                        Log.i("order...", "isOrderedBroadcast:" + isOrderedBroadcast() + ",isInitialStickyBroadcast:" + isInitialStickyBroadcast());
                        abortBroadcast();//如果没有将广播终止，则会出现一个一闪而过的配对框。
                        Toast.makeText(context, "开始配对", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "搜索测试-蓝牙配对 异常:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    //本插件发起配对的打印机配对完成后连接
                    if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED && remoteDevice.getAddress().equalsIgnoreCase(mAddress)) {
                        api.openPrinterByAddress((Application) context.getApplicationContext(), mAddress, 0);
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // Link-level connects and disconnects are forwarded to the listener only for
                    // mAddress; they do not change isConnected.
                    String address = remoteDevice.getAddress();
                    Log.d(TAG, "连接测试-连接成功时间: " + System.currentTimeMillis());
                    if (address.equalsIgnoreCase(mAddress)) lpUtilListener.onConnected();
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    Log.d(TAG, "连接测试-断开结束时间: " + System.currentTimeMillis());
                    String address = remoteDevice.getAddress();
                    if (address.equalsIgnoreCase(mAddress)) lpUtilListener.onDisConnected();
                }
            }
        };
        // Registered on the Context given to initPlugin; unregister must be called with the same
        // Context.
        context.registerReceiver(mReceiver, intentFilter);
    }

    public void unregister(Context context) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here, so repeated calls are harmless.
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The batch methods set the flag but only clear it themselves on an exception, so callers must
     * clear it once a batch has finished.
     */
    public void setPrinting(boolean printing) {
        isPrinting = printing;
    }
}
