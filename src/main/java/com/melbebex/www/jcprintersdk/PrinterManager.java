/*
 * Connects an Android app to label printers over Bluetooth or WiFi, reads and changes printer
 * settings, and drives print jobs. The static printerType picks one of three paths. Type 99 goes
 * through deviceController, type 199 through bluetoothPrinter and PagePrintThread, and the other
 * types use the static protocolDelegate streams with handlers from printerDelegate. Connection
 * state, printer type, cached versions, both delegates and the heartbeat are static, so every
 * PrinterManager instance shares them. Stream queries pause HeartbeatController around their
 * exchange. A print job runs startPage, then drawing into bitmap, then submitPrint, and ends with
 * endJob or cancelJob.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.data.DataSendWithCommand;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.BarCodeUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.ConfigureWiFiUtil;
import com.melbebex.www.jcprintersdk.util.EncodeUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PrinterManager {
    private static final String TAG = "JCPrinter";

    /**
     * Cached protocol version, read by the version-dependent branches in queryPaperState,
     * setPrintDensity, sendPrintCommand and submitPrint. "-1" and "-3" make getProtocolVersion
     * query the printer again. reset and releaseConnection put it back to "-1".
     */
    public static volatile String protocolVersionInternal = "-1";

    /**
     * Cached firmware version. It follows the same "-1"/"-3" rule as the protocol version, but the
     * check lives in getFirmwareVersion. supportsRfid and sendPrintCommand parse it as a decimal
     * number.
     */
    public static volatile String firmwareVersionInternal = "-1";

    /**
     * Shared scale for mmToDots and dotsToMm. getDotsPerMm rewrites it for types 1, 2, 6 and 4,
     * and a successful socket-printer connect sets it to 8. Any other type keeps whatever value
     * was last stored.
     */
    public static int dotsPerMm = 8;

    /**
     * Set once a socket printer connects. disconnect and resetPrinterState only call
     * bluetoothPrinter.disconnect while it is true.
     */
    public static boolean socketMode = false;

    /**
     * Lets the type 99 print loop report a missing bitmap (code 5) only once. The type 99 branch
     * of startPage turns it back on.
     */
    public static boolean reportErrors = true;

    public static boolean setReportErrors(boolean reportErrors) {
        PrinterManager.reportErrors = reportErrors;
        return reportErrors;
    }

    /**
     * Volatile because connect polls it in a sleep loop while the type 99 open completes.
     * isConnectionReady also clears it whenever it finds the link gone.
     */
    public static volatile boolean connected = false;

    public static boolean setConnected(boolean connected) {
        PrinterManager.connected = connected;
        return connected;
    }

    /**
     * width, height and the four margins are in printer dots. Only the type 99 and 199 branches of
     * startPage fill them, by passing millimetres through mmToDots.
     */
    public int width = 0;

    public int height = 0;

    public int rotation = 0;

    public int marginTop;

    public int marginRight;

    public int marginBottom;

    public int marginLeft;

    /**
     * Running total of copies sent in the type 99 path since the last startPage.
     */
    public int pagesPrinted;

    /**
     * Running total of pages queued for the socket printer since startPage. PagePrintThread
     * derives its progress numbers from it.
     */
    public int pagesQueued;

    /**
     * cancelled and jobFinished form a handshake. cancelJob sets cancelled and then polls
     * jobFinished, which the type 99 loop or PagePrintThread sets when it stops. cancelled is only
     * cleared by startPage, so after a cancel every submit returns early until the next page is
     * started.
     */
    public volatile boolean cancelled;

    public volatile boolean jobFinished;

    public Canvas canvas;

    public Bitmap bitmap;

    public Context context;

    /**
     * 0 means Bluetooth and 1 means WiFi. It chooses between the DataSend/DataCheck and
     * DataSendWiFi/DataCheckWiFi command sets.
     */
    public static int connectionType = 0;

    /**
     * -1 means nothing is connected. connect sets 99, 199, 299 or 1 from the Bluetooth name, and
     * initConnection replaces it with the type the printer reports.
     */
    public static volatile int printerType = -1;

    /**
     * The open stream link used by every type other than 99 and 199. The heartbeat task is given
     * the same connection.
     */
    public static volatile PrinterConnection protocolDelegate;

    /**
     * Supplies the info, setting and print-job handlers for the stream types. It stays null for
     * types 99 and 199, and the query methods check it before using protocolDelegate.
     */
    public static volatile PrinterDelegate printerDelegate;

    public static HeartbeatRunnable heartbeatRunnable = null;

    public Callback callback;

    public PrintCallback printCallback;

    /**
     * Set by startPage on the delegate path. While it is true, submitPrint rechecks the link, sets
     * label type and density, and commits a drawn page. The first commit clears it.
     */
    public boolean pendingDraw;

    public String address = "";

    public DeviceController.Listener deviceCallback;

    public DeviceController deviceController = null;

    public SocketPrinter bluetoothPrinter = null;

    /**
     * Volatile so another thread can clear it to stop the wait loop in configureWiFi.
     */
    public volatile boolean wifiConfiguring = false;

    /**
     * printCallback, deviceController and bluetoothPrinter are still at their default null here.
     * So each new instance builds a DeviceStateListener, a DeviceController that reports to it,
     * and a SocketPrinter.
     */
    public PrinterManager(Callback callback) {
        this.callback = callback;
        if (printCallback == null) {
            deviceCallback = new DeviceStateListener(this);
        }
        if (deviceController == null) {
            deviceController = new DeviceController(deviceCallback);
        }
        if (bluetoothPrinter == null) {
            bluetoothPrinter = new SocketPrinter(null);
        }

    }

    /**
     * Tears down whichever link type is active, clears the shared state through reset, and always
     * calls onDisConnect once.
     */
    public void disconnect() {
        LogFileUtils.e(TAG, "SDK-功能测试-调用关闭打印机连接");
        address = "";
        // Stops the heartbeat before any close, so the task does not keep using a link that is
        // being shut down.
        if (heartbeatRunnable != null) {
            heartbeatRunnable.keepAlive = false;
            heartbeatRunnable = null;
        }
        // Type 99 and 199 links are not held in protocolDelegate, so they are closed through their
        // own objects and the method returns before the stream checks.
        if (printerType == 99) {
            deviceController.closePrinter();
            reset();
            callback.onDisConnect();
            return;
        } else if (printerType == 199) {
            if (socketMode) {
                bluetoothPrinter.disconnect();
            }
            reset();
            callback.onDisConnect();
            return;
        }
        // With no stream link there is nothing to close, but the state is still reset and the
        // callback still fires.
        if (protocolDelegate == null) {
            reset();
            callback.onDisConnect();
            return;
        }
        if (protocolDelegate.isConnected()) {
            protocolDelegate.close();
        }
        reset();
        callback.onDisConnect();
    }

    /**
     * protocolDelegate must not be null here. onDisConnect only fires when an open link is
     * actually closed, and printerType is left unchanged. initConnection relies on this to drop a
     * link after a failed handshake.
     */
    public final void releaseConnection() {
        if (!protocolDelegate.isConnected()) {
            PrinterManager.connected = false;
        } else {
            protocolDelegate.close();
            protocolVersionInternal = "-1";
            firmwareVersionInternal = "-1";
            PrinterManager.connected = false;
            context = null;
            callback.onDisConnect();
        }
    }

    /**
     * Returns -2 for types 99 and 199 and -1 when there is no usable link; otherwise it returns
     * the setting handler's result.
     */
    public int setPrintSpeed(int speed) {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        // The early return turns the heartbeat back on, in case a previous exchange left it
        // paused.
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return -1;
        }
        int result = -1;
        // The firmware version is fetched first because the setting handler takes it as an
        // argument. Its query turns the heartbeat back on, so it runs before the pause.
        getFirmwareVersion();
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getSettingHandler().setPrintSpeed(speed, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Unlike most setters here, it returns -2 both for types 99/199 and when no link is ready.
     */
    public int setPaperType(int type) {

        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -2;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getSettingHandler().setPaperType(type, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Type 2 printers whose protocol version starts with "1" get 1 without any query. Protocol 2.0
     * or later queries the printer, and anything lower gives -1. Example: "1.4" returns 1, "2.1"
     * sends the query, and "0.9" returns -1. Other stream types always query.
     */
    public int queryPaperState() {

        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return -1;
        }
        int result = -2;
        HeartbeatController.getInstance().enabled = false;
        if (printerType == 2) {
            //协议版本为1.x时直接返回1
            getProtocolVersion();
            // A version query turns the heartbeat back on, so it is paused again before the
            // paper query.
            HeartbeatController.getInstance().enabled = false;
            if (protocolVersionInternal.startsWith("1")) {
                HeartbeatController.getInstance().enabled = true;
                return 1;
            }
            // parseDouble throws NumberFormatException on a non-numeric version string.
            if (Double.parseDouble(protocolVersionInternal) >= 2.0) {
                result = printerDelegate.getInfoHandler().getPaperState(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
            } else {
                result = -1;
            }

        } else {
            result = printerDelegate.getInfoHandler().getPaperState(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        }
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Example: a type 4 printer gives 12 dots/mm, so 10 mm becomes 120 dots in mmToDots. A type 99
     * printer returns the last stored value unchanged.
     */
    public int getDotsPerMm() {
        switch (printerType) {
            case 1:
            case 2:
            case 6:
                dotsPerMm = 8;
                break;
            case 4:
                dotsPerMm = 12;
                break;
            default:
                break;
        }
        return dotsPerMm;
    }

    /**
     * Returns -2 for types 99 and 199 and -1 without a ready link. Otherwise it returns the
     * density read by the info handler while the heartbeat is paused.
     */
    public int getPrinterDensity() {
        LogFileUtils.d(TAG, CommandBuilder.newBuilder("SDK-功能测试-方法名:getPrinterDensity-打印机类型: ")
                .append(printerType).toString());
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        LogFileUtils.d(TAG, "SDK-功能测试-方法名:getPrinterDensity-开始判断" + "工厂类是否实例化以及蓝牙socket是否连接");
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return -1;
        }
        int result = -1;
        LogFileUtils.d(TAG, "SDK-功能测试-方法名:getPrinterDensity-工厂类已实例化以及蓝牙socket已连接-开始暂停心跳");
        HeartbeatController.getInstance().enabled = false;
        LogFileUtils.d(TAG, "SDK-功能测试-方法名:getPrinterDensity-心跳已暂停-进入子类获取打印浓度");
        result = printerDelegate.getInfoHandler().getPrintDensity(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        LogFileUtils.d(TAG, "SDK-功能测试-方法名:getPrinterDensity-心跳已暂停-获取打印浓度完成-开启心跳");
        HeartbeatController.getInstance().enabled = true;
        LogFileUtils.d(TAG, "SDK-功能测试-方法名:getPrinterDensity-向接口调用方返回浓度-" + "浓度为:" + result);
        return result;
    }

    /**
     * Same guard pattern as setPrintSpeed: -2 for types 99 and 199, -1 with the heartbeat
     * re-enabled when no link is ready.
     */
    public int setPaperOffset(int offset) {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return -1;
        }
        int result = -1;
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getSettingHandler().setPaperOffset(offset, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Type 199 always gets "-2". Other types return the cached value unless it is "-1" or "-3", so
     * the printer is asked at most once per connection.
     */
    public String getProtocolVersion() {
        if (printerType == 199) {
            return "-2";
        }
        if (protocolVersionInternal.equals("-1") || protocolVersionInternal.equals("-3")) {
            // Type 99 reads the version from deviceController's printer info. An empty value
            // leaves the cache as it was, so the next call tries again.
            if (printerType == 99) {
                String version = deviceController.getPrinterInfo().protocolVersion;
                if (!TextUtils.isEmpty(version)) {
                    protocolVersionInternal = version;
                }
                return protocolVersionInternal;
            }
            // Without a ready link the placeholder is returned and the heartbeat is left
            // untouched.
            if ((printerDelegate == null) || !isConnectionReady()) {
                return protocolVersionInternal;
            }
            HeartbeatController.getInstance().enabled = false;
            protocolVersionInternal = printerDelegate.getInfoHandler().getProtocolVersion(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
            HeartbeatController.getInstance().enabled = true;
        }
        return protocolVersionInternal;
    }

    /**
     * Returns -2 for types 99 and 199, -1 without a ready link, or the printed-page count from the
     * info handler.
     */
    public int getPrintedPageCount() {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getPrintedPageCount(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Returns -2 for types 99 and 199, -1 without a ready link, or the info handler's
     * remaining-paper value.
     */
    public int getRemainingPaper() {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getRemainingPaper(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Unlike the numeric queries, the fallback here is the string "-2", also when no link is
     * ready. Type 99 takes the name from deviceController's cached printer info without any
     * exchange.
     */
    public String getPrinterName() {
        if (printerType == 199) {
            return "-2";
        }
        String result = "-2";
        if (printerType == 99) {
            result = deviceController.getPrinterInfo().name;
            return result;
        }
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getPrinterName(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * The heartbeat is switched on at the end whenever the cache was empty, even if nothing was
     * sent. Callers that need it paused must therefore pause it after calling this.
     */
    public String getFirmwareVersion() {
        if (printerType == 199) {
            return "-2";
        }
        if (!firmwareVersionInternal.equals("-1") && !firmwareVersionInternal.equals("-3")) {
            return firmwareVersionInternal;
        }
        // An empty type 99 value keeps "-1", so the next call tries again.
        if (printerType == 99) {
            String version = deviceController.getPrinterInfo().firmwareVersion;
            if (!TextUtils.isEmpty(version)) {
                firmwareVersionInternal = version;
            }
        } else if ((printerDelegate != null) && isConnectionReady()) {
            HeartbeatController.getInstance().enabled = false;
            firmwareVersionInternal = printerDelegate.getInfoHandler().getFirmwareVersion(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        }
        HeartbeatController.getInstance().enabled = true;
        return firmwareVersionInternal;
    }

    /**
     * Returns -2 for types 99 and 199, -1 without a ready link, or the info handler's battery
     * value.
     */
    public int getBatteryLevel() {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getBatteryLevel(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Returns 0 when a link is up and -1 otherwise. For stream types other than 299, the connect
     * instruction's own result is returned as is, and submitPrint treats -3 from it separately.
     */
    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    public int checkPrinterConnection() {
        if (PrinterManager.printerType == 99) {
            IDzPrinter.PrinterState pState = deviceController.getPrinterState();
            // Only the Connected and Connected2 states count as up. A null state, Disconnected,
            // Connecting or any other state gives -1.
            if (pState == null || pState.equals(IDzPrinter.PrinterState.Disconnected)
                    || pState.equals(IDzPrinter.PrinterState.Connecting)
                    || !(pState.equals(IDzPrinter.PrinterState.Connected)
                    || pState.equals(IDzPrinter.PrinterState.Connected2))) {
                return -1;
            }
            return 0;
        } else if (PrinterManager.printerType == 199) {
            if (bluetoothPrinter.getState() == SocketPrinter.STATE_CONNECTED) {
                return 0;
            }
            return -1;
        } else {
            // Before a stream link is opened, printerType is -1, so this branch runs and
            // isConnectionReady returns false when no delegate exists.
            if (isConnectionReady()) {
                if (PrinterManager.printerType == 299) {
                    return DataSendWithCommand.getPrinterState(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream())
                            ? 0 : -1;
                }
                // Sends a fresh connect instruction with the command set that matches the link
                // type, as a live probe of the printer.
                if (connectionType == 1) {
                    return DataSendWiFi.printerConnectInstructionSend(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback, false);
                } else {
                    return DataSend.printerConnectInstructionSend(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback, false);
                }
            }
            return -1;
        }
    }

    /**
     * Rather than trusting the cached flag, it checks the connection object and both of its
     * streams. A lost link also clears the static connected flag as a side effect.
     */
    public final boolean isConnectionReady() {
        if (protocolDelegate == null) {
            return false;
        }
        if (!protocolDelegate.isConnected()
                || protocolDelegate.getOutputStream() == null
                || protocolDelegate.getInputStream() == null) {
            PrinterManager.connected = false;
            return false;
        }
        boolean isReady = false;
        // context is only set by a WiFi connect, so WiFi links are checked with isAvailable.
        // Bluetooth links only require the default adapter to be enabled.
        if (context != null) {
            isReady = protocolDelegate.isAvailable(context);
        } else {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                isReady = true;
            }
        }
        return isReady;
    }

    /**
     * Only types 2 and 3 can report RFID support; it depends on the firmware version parsed as a
     * decimal. Example: type 3 with "1.2" gives 1.2 >= 1.19, so true. Type 2 with "3.25" is below
     * 3.27, so false.
     */
    public boolean supportsRfid() {
        if (PrinterManager.printerType == 3
                || PrinterManager.printerType == 2) {
            getFirmwareVersion();
            if (PrinterManager.printerType == 3) {
                if (Double.parseDouble(PrinterManager.firmwareVersionInternal) >= 1.19) {
                    return true;
                } else {
                    return false;
                }
            } else if (PrinterManager.printerType == 2) {
                if (Double.parseDouble(PrinterManager.firmwareVersionInternal) >= 3.27) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller for three seconds while a PrinterSearchTask fills the list on the thread
     * pool. The list is returned with whatever the task has added by then.
     */
    public ArrayList searchPrinters() {
        ArrayList<PrinterDevice> deviceArrayList = new ArrayList<>();
        ThreadUtil.getThreadPool().execute(new PrinterSearchTask(3000, deviceArrayList));
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return deviceArrayList;
    }

    /**
     * Reads the state through the setting handler rather than the info handler. It returns -2 for
     * types 99/199 and -1 without a ready link.
     */
    public int getPrinterState() {

        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getSettingHandler().getPrinterState(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Closes the current link without the full disconnect reporting. Types 99 and 199 only close
     * and set printerType back to -1, keeping cached versions and sending no callback. A stream
     * link has its heartbeat stopped and is closed and reset, also without onDisConnect. connect
     * calls this before opening a new link.
     */
    public final void resetPrinterState() {
        address = "";
        if (printerType == 99) {
            deviceController.closePrinter();
            printerType = -1;
            return;
        } else if (printerType == 199) {
            if (socketMode) {
                bluetoothPrinter.disconnect();
            }
            printerType = -1;
            return;
        }
        // The null-link branch is the only one that reports onDisConnect.
        if (protocolDelegate == null) {
            reset();
            callback.onDisConnect();
            return;
        }
        if (heartbeatRunnable != null) {
            heartbeatRunnable.keepAlive = false;
            heartbeatRunnable = null;
        }
        if (protocolDelegate.isConnected()) {
            protocolDelegate.close();
        }
        reset();
    }

    /**
     * Static setter that returns the value written, so it can be used inline.
     */
    public static boolean setCancelled(PrinterManager printerManager, boolean cancelled) {
        printerManager.cancelled = cancelled;
        return cancelled;
    }

    public static boolean setJobFinished(PrinterManager printerManager, boolean jobFinished) {
        printerManager.jobFinished = jobFinished;
        return jobFinished;
    }

    //打印机WiFi配网
    public synchronized int configureWiFi(Application application, final String password, final String ssid, final String hotSpotPrinterName) {
        // An empty or null printer name returns 5 before anything starts. Codes 0, 2, 3 and 4 from
        // configDevice are returned as they are, and any other code gives -1. The method is
        // synchronized on this instance, like connect, so the two never overlap.
        if (hotSpotPrinterName == null || TextUtils.isEmpty(hotSpotPrinterName)) {
            return 5;
        }
        // Cleared from outside, this flag aborts the device search below.
        wifiConfiguring = true;
        // Cleared before configDevice runs, so a success flag from an earlier attempt is not seen.
        ConfigureWiFiUtil.isConfigurationSuccess = false;
        switch (ConfigureWiFiUtil.getInstance().configDevice(application, ssid, password, hotSpotPrinterName)) {
            case 0:
                return 0;
            // Code 1 leads to a search for the printer's name on the network. Up to 15 one-second
            // polls are made, and 0 is returned on the first poll that finds a match.
            case 1:
                if (wifiConfiguring) {
                    ArrayList<PrinterDevice> deviceArrayList = new ArrayList<>();
                    //开启新线程搜索打印机
                    PrinterSearchTask searchTask = new PrinterSearchTask(15000, deviceArrayList);
                    // The task gets the same 15 seconds as the poll loop, but it is stopped as
                    // soon as the name is found, on timeout, or on abort.
                    ThreadUtil.getThreadPool().execute(searchTask);
                    int count = 0;
                    boolean result = false;
                    // Example: if the printer shows up four seconds in, the fourth poll sees it,
                    // stops the task and returns 0. If nothing matches after 15 polls, the task is
                    // stopped and -1 is returned.
                    while (count < 15) {
                        if (wifiConfiguring) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The search task adds to the list under its lock.
                            synchronized (deviceArrayList) {
                                int listSize = deviceArrayList.size();
                                for (int i = 0; i < listSize; i++) {
                                    // Names are compared after trimming both sides, so stray
                                    // spaces in the reported or given name still match.
                                    if (deviceArrayList.get(i).getDeviceName().trim().equals(hotSpotPrinterName.trim())) {
                                        searchTask.stop();
                                        result = true;
                                        break;
                                    }
                                }
                            }
                            if (result) {
                                break;
                            }
                            count++;
                        } else {
                            // wifiConfiguring was cleared by another thread. The search stops and,
                            // since result is still false, -1 is returned.
                            searchTask.stop();
                            break;
                        }
                    }
                    if (!result) {
                        searchTask.stop();
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return -1;
                }
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;

        }
    }

    /**
     * Clears the shared connection state. protocolDelegate, printerDelegate and the heartbeat
     * object are left as they are, so callers close or stop those first.
     */
    public final void reset() {
        address = "";
        protocolVersionInternal = "-1";
        firmwareVersionInternal = "-1";
        printerType = -1;
        context = null;
        PrinterManager.connected = false;
    }

    /**
     * Returns -2 for types 99 and 199, -1 without a ready link, or the info handler's settings
     * result.
     */
    public int getPrinterSetting() {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getPrinterSetting(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Type 99 returns -2. Type 199 clamps the density to 1..5 and stores it on the socket printer
     * without checking the link, returning 0: for example 8 becomes 5 and 0 becomes 1.
     */
    public int setPrintDensity(int density) {
        if (printerType == 99) {
            return -2;
        }
        if (printerType == 199) {
            if (density > 5) {
                density = 5;
            }
            if (density < 1) {
                density = 1;
            }
            bluetoothPrinter.setDensity(density);
            return 0;
        }
        // Stream types pass the value on unclamped, so the -1 that submitPrint can send reaches
        // the setting handler as is.
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return -1;
        }
        int result = -1;
        // Runs before the pause because a first version query turns the heartbeat back on.
        getProtocolVersion();
        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getSettingHandler().setPrintDensity(protocolVersionInternal, density, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Despite its name, this sets the label type through setLabelType, with printDirection passed
     * as that type. -2 means the type 2 checks refused direction 5, and submitPrint then aborts
     * the job.
     */
    public final int sendPrintCommand(int printDirection) {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            HeartbeatController.getInstance().enabled = true;
            return result;
        }
        // Both versions are fetched before pausing, since either query can switch the heartbeat
        // back on.
        getProtocolVersion();
        getFirmwareVersion();
        HeartbeatController.getInstance().enabled = false;
        if (printerType == 2) {
            // Direction 5 needs protocol 2.0 or later and firmware 1.1 or later. Example: protocol
            // "2.0" with firmware "1.05" returns -2, while firmware "1.2" sends the label type.
            if (printDirection == 5) {
                if (Double.parseDouble(protocolVersionInternal) >= 2.0) {
                    if (Double.parseDouble(firmwareVersionInternal) >= 1.0
                            && Double.parseDouble(firmwareVersionInternal) >= 1.1) {
                        result = printerDelegate.getSettingHandler().setLabelType(printDirection, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
                        HeartbeatController.getInstance().enabled = true;
                        return result;
                    } else if (Double.parseDouble(firmwareVersionInternal) >= 2.0
                            && Double.parseDouble(firmwareVersionInternal) >= 2.1) {
                        result = printerDelegate.getSettingHandler().setLabelType(printDirection, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
                        HeartbeatController.getInstance().enabled = true;
                        return result;
                    }
                }
                result = -2;
                HeartbeatController.getInstance().enabled = true;
                return result;
            } else if (printDirection == 1 && protocolVersionInternal.startsWith("1")) {
                // A 1.x protocol with direction 1 counts as success without sending anything.
                result = 0;
                HeartbeatController.getInstance().enabled = true;
                return result;
            } else if (printDirection == 1 && Double.parseDouble(protocolVersionInternal) >= 2.0) {
                result = printerDelegate.getSettingHandler().setLabelType(printDirection, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
                HeartbeatController.getInstance().enabled = true;
                return result;
            } else {
                result = printerDelegate.getSettingHandler().setLabelType(printDirection, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
                HeartbeatController.getInstance().enabled = true;
                return result;
            }
        } else {
            // Types other than 2 send the label type with no version checks.
            result = printerDelegate.getSettingHandler().setLabelType(printDirection, firmwareVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
            HeartbeatController.getInstance().enabled = true;
            return result;
        }
    }

    /**
     * Returns -2 for types 99 and 199, -1 without a ready link, or the info handler's printer-info
     * result.
     */
    public int getPrinterInfo() {
        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        int result = -1;
        if ((printerDelegate == null) || !isConnectionReady()) {
            return result;
        }

        HeartbeatController.getInstance().enabled = false;
        result = printerDelegate.getInfoHandler().getPrinterInfo(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Needs a stream link and the printCallback stored by submitPrint. Types 99 and 199 report
     * true without sending anything, and any other case gives false.
     */
    public boolean endJob() {
        LogFileUtils.d(TAG, "SDK-功能测试-调用endJob方法");
        if (printerDelegate != null && isConnectionReady() && printCallback != null) {
            LogFileUtils.d(TAG, CommandBuilder.newBuilder("SDK-调用endJob方法指令发送前：心跳状态：")
                    .append(HeartbeatController.getInstance().enabled).toString());
            HeartbeatController.getInstance().enabled = false;
            boolean result = printerDelegate.getPrintJobHandler().endJob(
                    protocolDelegate.getOutputStream(),
                    protocolDelegate.getInputStream(),
                    printCallback);
            LogFileUtils.d(TAG, CommandBuilder.newBuilder("SDK-调用endJob方法指令发送完成：心跳状态：")
                    .append(HeartbeatController.getInstance().enabled).toString());
            // The heartbeat is only resumed when endJob succeeds. After a failure it stays paused
            // until a later call turns it back on.
            if (result) {
                HeartbeatController.getInstance().enabled = true;
            }
            return result;
        } else if (printerType == 99 || printerType == 199) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * -2 for types 99/199 and -1 without a ready link. In that case the heartbeat flag is left as
     * it is.
     */
    public int setLabelGap(int gap) {

        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        if ((printerDelegate == null) || !isConnectionReady()) {
            return -1;
        }
        HeartbeatController.getInstance().enabled = false;
        int result = printerDelegate.getSettingHandler().setLabelGap(gap, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Same guards as setLabelGap: -2 for types 99 and 199, -1 without a ready link, otherwise the
     * setting handler's result.
     */
    public int setPrinterParameter(int parameter) {

        if (printerType == 99 || printerType == 199) {
            return -2;
        }
        if ((printerDelegate == null) || !isConnectionReady()) {
            return -1;
        }
        HeartbeatController.getInstance().enabled = false;
        int result = printerDelegate.getSettingHandler().setPrinterParameter(parameter, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback);
        HeartbeatController.getInstance().enabled = true;
        return result;
    }

    /**
     * Example: 384 dots at 8 dots/mm gives 48.0 mm. The type 99 path passes its page size and draw
     * size through this.
     */
    public final double dotsToMm(int pixels) {

        return pixels / (double) dotsPerMm;
    }

    /**
     * Returns 0 on success and -1 on failure. A stream connect can also return initConnection's
     * -3. It is synchronized on this instance, and for stream printers it blocks while the
     * handshake runs.
     */
    public synchronized int connect(Application application, String address, int transport) {

        // A Bluetooth connect clears the cached versions and the old handler set first, so nothing
        // from a previous printer carries over. WiFi defers its reset to the branch below.
        int resultCode = -1;
        // transport selects the link: 0 is Bluetooth (connectionType 0) and 1 is WiFi
        // (connectionType 1). Any other value returns -1 without touching any state.
        switch (transport) {
            case 0:
                connectionType = 0;
                this.address = address;
                firmwareVersionInternal = "-1";
                protocolVersionInternal = "-1";
                if (printerDelegate != null) {
                    printerDelegate = null;
                }
                PrinterManager.connected = false;
                break;
            case 1:
                break;
            default:
                return resultCode;
        }
        if (transport == 0) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address string.
            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Anything other than BOND_NONE counts as bonded, so a device still bonding goes on to
            // the name checks.
            boolean isBonded = bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE;
            String bluetoothName = bluetoothDevice.getName();
            if (isBonded) {
                // The printer family is chosen from the Bluetooth name alone, so a bonded device
                // without a cached name cannot be routed and fails.
                if (TextUtils.isEmpty(bluetoothName)) {
                    callback.onDisConnect();
                    return resultCode;
                }
                // Names matching any of these five patterns use deviceController (type 99). The
                // patterns are tested case-insensitively; the first one is a B11 prefix, an
                // optional letter, a hyphen and 8 to 12 digits.
                boolean isDeviceControllerName = CommandBuilder.matches("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE, bluetoothName) // 匹配字符串规则B11开头、结尾为8-12位数字
                        || CommandBuilder.matches("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE, bluetoothName)
                        || CommandBuilder.matches("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE, bluetoothName)
                        || CommandBuilder.matches("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE, bluetoothName)
                        || CommandBuilder.matches("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE, bluetoothName);  // M90
                // Names of the form B3_ followed by 4 to 6 digits use the socket printer (type
                // 199). Names starting RF-BHS use the text-command link (type 299). Any other name
                // takes the generic stream handshake.
                boolean isSocketPrinterName = CommandBuilder.matches("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE, bluetoothName);
                boolean isTextCommandName = CommandBuilder.matches("^RF-BHS", Pattern.CASE_INSENSITIVE, bluetoothName);
                if (isDeviceControllerName) {
                    // checkPrinterConnection probes whatever type is still active. A live link is
                    // closed first so two printers are not open at once.
                    if (checkPrinterConnection() == 0) {
                        resetPrinterState();
                        this.address = address;
                        // openPrinter's return value is only the first reading. The loop below
                        // waits up to 50 × 100 ms = 5 s for connected to become true, and because
                        // the flag is volatile, a change made from another thread is seen.
                        PrinterManager.connected = deviceController.openPrinter(bluetoothName);
                        printerType = 99;
                        try {
                            for (int i = 0; i < 50 && !PrinterManager.connected; i++) {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After 5 s without a connection, the half-open printer is closed and
                        // printerType goes back to -1. connect then returns -1 without calling
                        // onDisConnect.
                        if (!PrinterManager.connected) {
                            printerDelegate = null;
                            resetPrinterState();
                        }
                    } else {
                        PrinterManager.connected = deviceController.openPrinter(bluetoothName);
                        this.address = address;
                        printerType = 99;
                        try {
                            for (int i = 0; i < 50 && !PrinterManager.connected; i++) {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!PrinterManager.connected) {
                            printerDelegate = null;
                            resetPrinterState();
                        }
                    }

                } else if (isSocketPrinterName) {
                    if (checkPrinterConnection() == 0) {
                        resetPrinterState();
                        // The socket printer connects synchronously and reports success right
                        // away. It uses a fixed 8 dots/mm and needs no handler set.
                        if (bluetoothPrinter.connect(address)) {
                            printerDelegate = null;
                            this.address = address;
                            callback.onConnectSuccess(this.address, connectionType);
                            socketMode = true;
                            PrinterManager.connected = true;
                            printerType = 199;
                            dotsPerMm = 8;
                        } else {
                            printerDelegate = null;
                            resetPrinterState();
                        }
                    } else {
                        // printerType is set to 199 before the result is known. On failure,
                        // resetPrinterState then takes its type 199 branch and sets the type back
                        // to -1.
                        boolean isConnected = bluetoothPrinter.connect(address);
                        printerType = 199;
                        if (isConnected) {
                            printerDelegate = null;
                            this.address = address;
                            callback.onConnectSuccess(this.address, connectionType);
                            socketMode = true;
                            PrinterManager.connected = true;
                            printerType = 199;
                            dotsPerMm = 8;
                        } else {
                            printerDelegate = null;
                            resetPrinterState();
                        }
                    }
                } else if (isTextCommandName) {
                    // A printer still connected is released first. If this fails, the
                    // close-and-connect sequence is tried once more. If the retry also fails,
                    // connected stays false, onDisConnect is reported and -1 is returned.
                    if (checkPrinterConnection() == 0) {
                        resetPrinterState();
                    }
                    try {
                        if (protocolDelegate != null) {
                            protocolDelegate.close();
                        }
                        // A fresh BluetoothConnection replaces any old link, and connect() failing
                        // is turned into an exception so the retry path below handles it.
                        protocolDelegate = new BluetoothConnection(address);
                        if (!protocolDelegate.connect()) throw new IllegalStateException("connect failed");
                        PrinterManager.connected = true;
                        printerType = 299;
                        // printerType (299) goes in the mode slot. createPrinterDelegate switches
                        // on the static type, so this link gets its handler set but no heartbeat.
                        printerDelegate = createPrinterDelegate(printerType, callback);
                        PrinterManager.connected = true;
                        this.address = address;
                        callback.onConnectSuccess(this.address, connectionType);
                    } catch (Exception e) {
                        try {
                            if (protocolDelegate != null) {
                                protocolDelegate.close();
                            }
                            // The retry reuses the connection object created above, closing and
                            // reopening it.
                            if (!protocolDelegate.connect()) throw new IllegalStateException("connect failed");
                            printerType = 299;
                            printerDelegate = createPrinterDelegate(printerType, callback);
                            PrinterManager.connected = true;
                            this.address = address;
                            callback.onConnectSuccess(this.address, connectionType);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (!PrinterManager.connected) {
                        callback.onDisConnect();
                        return resultCode;
                    }
                } else {
                    // Generic stream path: the old link is closed, and printerType 1 is only a
                    // placeholder until initConnection reads the real type.
                    if (checkPrinterConnection() == 0) {
                        resetPrinterState();
                    }

                    this.address = address;
                    protocolDelegate = new BluetoothConnection(address);
                    printerType = 1;
                    // initConnection's code is returned as is, and that method fires the connect
                    // or disconnect callbacks itself.
                    if (protocolDelegate.connect()) {
                        return initConnection(0);
                    } else {
                        PrinterManager.connected = false;
                        callback.onDisConnect();
                        return resultCode;
                    }
                }
                // The type 99 and 199 branches fall through to here. Whether they succeeded is
                // decided only by the shared connected flag.
                if (!PrinterManager.connected) {
                    return resultCode;
                }
                resultCode = 0;
            } else {
                // Devices not bonded with the phone are refused without any connection attempt.
                PrinterManager.connected = false;
                callback.onDisConnect();
            }
        } else if (transport == 1) {
            // An old handler set means an old link is still open, so it is closed here together
            // with the stored context.
            connectionType = 1;
            if (printerDelegate != null) {
                printerDelegate = null;
                context = null;
                resetPrinterState();
            }
            this.address = address;
            // 重置连接状态
            PrinterManager.connected = false;
            // An empty address or a null Application fails at once, with onDisConnect.
            if (TextUtils.isEmpty(address) || application == null) {
                callback.onDisConnect();
            } else {
                // context is kept so isConnectionReady can check WiFi availability with
                // isAvailable instead of the Bluetooth adapter.
                WifiConnection wifiProtocol = new WifiConnection(address);
                protocolDelegate = wifiProtocol;
                // 保存context，用于检查连接是否可用
                context = application;
                // 确保手机WiFi已开启
                if (WifiSupport.isOpenWifi(application)) {
                    //在连接前，确保与打印机建立连接的Socket已关闭
                    if (wifiProtocol.getSocket() != null) {
                        // The socket field is static (it is cleared through the class name), so a
                        // socket left from an earlier WifiConnection is closed and cleared before
                        // connecting again.
                        if (wifiProtocol.getSocket().isConnected()) {
                            wifiProtocol.close();
                        }
                        WifiConnection.socket = null;
                    }
                    // 发起连接
                    boolean isSuccess = wifiProtocol.connect();
                    // The TCP connect alone is not enough. initConnection must also pass, and its
                    // result decides both the connected flag and the return code.
                    if (isSuccess) {
                        InstructionSetWiFi.getInstance().setIpEnd();
                        resultCode = initConnection(1);
                        if (resultCode == 0) {
                            PrinterManager.connected = true;
                        } else {
                            PrinterManager.connected = false;
                        }
                    } else {  //TCP连接失败
                        PrinterManager.connected = false;
                        callback.onDisConnect();
                    }
                } else {
                    PrinterManager.connected = false;
                    callback.onDisConnect();
                }
            }
        }
        return resultCode;
    }

    /**
     * 发送连接指令并读取打印机类型，mode为1时走WiFi指令集
     */
    public final int initConnection(int mode) {
        // Sends the connect command and reads the reply. A reply with the connected marker
        // succeeds, one with the free-result head gives -3, and anything else gives -1. On success
        // it reads the printer type, builds the handler set and reports onConnectSuccess. mode 1
        // selects the WiFi command set.
        if (!isConnectionReady()) {
            callback.onDisConnect();
            return -1;
        }
        int resultCode;
        byte[] data;
        if (1 == mode) {
            data = DataSendWiFi.getConnectData(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream());
            if (!DataCheckWiFi.isContainData(data, InstructionSetWiFi.getInstance().connected())) {
                if (DataCheckWiFi.isContainDataHead(data, InstructionSetWiFi.getInstance()
                        .getPrinterFreeResultSuccess(), 8)) {
                    resultCode = -3;
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = 0;
            }
        } else {
            data = DataSend.getConnectData(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream());
            if (!DataCheck.isContainData(data, Constant.CONNECTED)) {
                if (DataCheck.isContainDataHead(data, Constant.PRINTER_FREE_RESULT_SUCCESS, 8)) {
                    resultCode = -3;
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = 0;
            }
        }
        // Both failure codes drop the link through releaseConnection, which reports onDisConnect
        // if the link was still open.
        if (resultCode != 0) {
            if (-1 == resultCode) {
                releaseConnection();
                return -1;
            } else {
                releaseConnection();
                return -3;
            }
        }
        // connected is set before the type query, and cleared again if the type cannot be read.
        PrinterManager.connected = true;
        if (1 == mode) {
            printerType = DataCheckWiFi.checkPrinterInfo(7,
                    DataSendWiFi.printerTypeGetterInstructionSend(protocolDelegate.getOutputStream(),
                            protocolDelegate.getInputStream(),
                            InstructionSetWiFi.getInstance()
                                    .getPrinterTypeSuccessHead(),
                            8, callback, false));
        } else {
            // checkPrinterInfo turns the type reply into a printer type, with -1 when none can be
            // read. That value replaces the provisional type 1 set by connect.
            printerType = DataCheck.checkPrinterInfo(7, DataSend.printerTypeGetterInstructionSend(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(),
                    Constant.GET_PRINTER_TYPE_SUCCESS_HEAD, 8, callback, false));
        }
        if (printerType == -1) {
            PrinterManager.connected = false;
            releaseConnection();
            return -1;
        }
        // mode is passed, not the type; createPrinterDelegate switches on the static printerType
        // set just above. A type with no delegate yields null, and the connect fails and releases
        // the link.
        printerDelegate = createPrinterDelegate(mode, callback);

        // A type with no handler set ends the connection instead of leaving a link with no
        // handlers.
        if (printerDelegate == null) {
            releaseConnection();
            return -1;
        }
        // The callback only fires after the handler set exists, so a caller reacting to it can
        // query the printer at once.
        callback.onConnectSuccess(address, connectionType);
        return 0;
    }

    /**
     * Types 2, 3 and 4 also start a heartbeat on the current link. Types 1, 6 and 299 get handlers
     * without one, and any other type gives null.
     */
    public final PrinterDelegate createPrinterDelegate(int mode, Callback callback) {
        switch (printerType) {
            case 1:
                return new B11PrinterDelegate();
            case 2:
                startHeartbeat(protocolDelegate, callback, Constant.GET_PRINTER_ADVANCED_PARAMETERS, printerType, mode);
                return new M2PrinterDelegate();
            case 3:
                // Type 3 is the only type whose handlers and heartbeat command depend on the link:
                // mode 1 uses the WiFi command set.
                if (1 == mode) {
                    startHeartbeat(protocolDelegate, callback, InstructionSetWiFi.getInstance()
                            .getPrinterAdvancedParameters(), printerType, mode);
                    return new B3SWiFiPrinterDelegate();
                } else {
                    startHeartbeat(protocolDelegate, callback, Constant.GET_PRINTER_ADVANCED_PARAMETERS, printerType, mode);
                    return new B3SPrinterDelegate();
                }
            case 4:
                startHeartbeat(protocolDelegate, callback, Constant.GET_PRINTER_ADVANCED_PARAMETERS, printerType, mode);
                return new B50PrinterDelegate();
            case 299:
                return new LabelGoPrinterDelegate();
            case 6:
                return new B3S2PrinterDelegate();
            default:
                return null;
        }
    }

    /**
     * 启动心跳
     */
    public final void startHeartbeat(PrinterConnection protocolDelegate, Callback callback,
                                     byte[] command, int printerType, int mode) {
        // Only the reference to an existing heartbeat is dropped here. disconnect and
        // resetPrinterState are the callers that set keepAlive to false.
        if (heartbeatRunnable != null) {
            PrinterManager.connected = false;
            heartbeatRunnable = null;
        }
        // The cached last readings are cleared to -1 so values from an earlier connection do not
        // carry into the new heartbeat task.
        Constant.lastPowerLevel = -1;
        Constant.lastClosingState = -1;
        Constant.lastFreeOrBusy = -1;
        Constant.lastRfidReadState = -1;
        Constant.lastPaperState = -1;
        heartbeatRunnable = new HeartbeatRunnable(protocolDelegate, callback, command, printerType, mode);
        PrinterManager.connected = true;
        // connected was set true just above, so the new task always starts with keepAlive true and
        // the shared flag enabled.
        heartbeatRunnable.keepAlive = PrinterManager.connected;
        HeartbeatController.getInstance().enabled = true;
        ThreadUtil.getThreadPool().execute(heartbeatRunnable);
    }

    /**
     * Arguments are in millimetres. Stream types forward them to the print-job handler and arm
     * pendingDraw. Types 99 and 199 convert them to dots and reset their job counters and cancel
     * state. bitmap is not set here; submitPrint reports code 5 if it is still null.
     */
    public void startPage(double width, double height, int rotation, double marginLeft, double marginTop, double marginRight, double marginBottom) {
        if (printerDelegate != null) {
            Constant.isExceptionExitPrint = false;
            // Arms the link check, label-type and density steps of the next submitPrint.
            pendingDraw = true;
            canvas = new Canvas();
            this.rotation = rotation;
            printerDelegate.getPrintJobHandler().startPage(width, height, rotation, marginLeft, marginTop, marginRight, marginBottom);
        } else if (printerType == 99) {
            reportErrors = true;
            cancelled = false;
            canvas = new Canvas();
            this.width = mmToDots(width);
            this.height = mmToDots(height);
            this.marginLeft = mmToDots(marginLeft);
            this.marginTop = mmToDots(marginTop);
            this.marginRight = mmToDots(marginRight);
            this.marginBottom = mmToDots(marginBottom);
            this.rotation = rotation;
            // Both counters restart at 0 here. The socket branch below only resets pagesQueued,
            // and it also clears jobFinished.
            pagesPrinted = 0;
            pagesQueued = 0;
        } else if (printerType == 199) {
            cancelled = false;
            jobFinished = false;
            canvas = new Canvas();
            this.width = mmToDots(width);
            this.height = mmToDots(height);
            this.marginLeft = mmToDots(marginLeft);
            this.marginTop = mmToDots(marginTop);
            this.marginRight = mmToDots(marginRight);
            this.marginBottom = mmToDots(marginBottom);
            this.rotation = rotation;
            pagesQueued = 0;
        }
    }

    /**
     * count below 1 becomes 1. position sets the label or gap type and density is passed on per
     * path. The given printCallback is stored, so endJob and cancelJob use this same callback.
     */
    public void submitPrint(int count, int position, int density, PrintCallback printCallback) {
        // Exception reporting in the command layer is switched off for the matching link type
        // before the print starts.
        if (1 == connectionType) {
            DataCheckWiFi.sAllowReportException = false;
        } else {
            DataCheck.sAllowReportException = false;
        }
        LogFileUtils.e(TAG, "SDK-功能测试-打印提交-检查打印是否机断开连接");
        //在打印前再次确认打印机的连接状况
        if (pendingDraw) {
            // The link is only probed for a fresh page. -1 reports code 19 and -3 reports code 22,
            // and either one resumes the heartbeat and stops.
            int result = checkPrinterConnection();
            LogFileUtils.e(TAG, "SDK-功能测试-打印提交检查打印机是否连接-打印机是否断开连接:" + result);
            if (result == -1) {
                printCallback.onAbnormalResponse(19);
                HeartbeatController.getInstance().enabled = true;
                return;
            } else if (result == -3) {
                printCallback.onAbnormalResponse(22);
                HeartbeatController.getInstance().enabled = true;
                return;
            }
        }
        this.printCallback = printCallback;
        if (printerDelegate != null) {
            if (pendingDraw) {
                boolean checksRfid = false;
                int densityToSend = density;
                // Only type 2 printers on protocol 3.0 or later read RFID paper data before
                // printing.
                if (printerType == 2) {
                    getProtocolVersion();
                    checksRfid = Double.parseDouble(protocolVersionInternal) >= 3.0;
                }
                if (checksRfid) {
                    HeartbeatController.getInstance().enabled = false;
                    HashMap<String, Object> values = new HashMap<>(7);
                    if (printerType == 99 || printerType == 199) {
                        values.put("RfidUuid", "");
                        values.put("RfidBarCode", "");
                        values.put("RfidBatchSerialNumber", "");
                        values.put("RfidAllPaperMetres", -2);
                        values.put("RfidUsedPaperMetres", -2);
                        values.put("RfidConsumablesType", -2);
                        values.put("RfidDefaultState", -2);
                        HeartbeatController.getInstance().enabled = true;
                    } else if ((printerDelegate == null) || !isConnectionReady()) {
                        values.put("RfidUuid", "");
                        values.put("RfidBarCode", "");
                        values.put("RfidBatchSerialNumber", "");
                        values.put("RfidAllPaperMetres", -1);
                        values.put("RfidUsedPaperMetres", -1);
                        values.put("RfidConsumablesType", -1);
                        values.put("RfidDefaultState", -1);
                        HeartbeatController.getInstance().enabled = true;
                    } else {
                        getProtocolVersion();
                        values = printerDelegate.getInfoHandler().getRfidInfo(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), callback, protocolVersionInternal);
                        HeartbeatController.getInstance().enabled = true;
                    }
                    // density is only sent if both paper lengths were read and used is below
                    // total. Example: total 500, used 120 keeps the density. used 500 reports code
                    // 25 and sends -1 instead, and a missing value also sends -1.
                    densityToSend = -1;
                    if (values != null) {
                        Integer allMetres = (Integer) values.get("RfidAllPaperMetres");
                        Integer usedMetres = (Integer) values.get("RfidUsedPaperMetres");
                        if (allMetres != null && usedMetres != null) {
                            if (usedMetres >= allMetres) {
                                printCallback.onAbnormalResponse(25);
                            } else {
                                densityToSend = density;
                            }
                        }
                    }
                }
                // A -2 from the label-type step sets DataSend.sCancelJob, reports code 21 and ends
                // the submit before density is sent.
                int resultCode = sendPrintCommand(position);
                if (resultCode == -2) {
                    DataSend.sCancelJob = true;
                    printCallback.onAbnormalResponse(21);
                    return;
                }
                setPrintDensity(densityToSend);
            }
            if (count < 1) {
                count = 1;
            }
            getProtocolVersion();
            // Both branches commit the same way. Only the first commit after startPage clears
            // pendingDraw, so later submits without a new page commit with false and skip the
            // checks above.
            if (pendingDraw) {
                printerDelegate.getPrintJobHandler().commitPrint(pendingDraw, count, rotation, protocolVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), printCallback);
                pendingDraw = false;
            } else {
                printerDelegate.getPrintJobHandler().commitPrint(pendingDraw, count, rotation, protocolVersionInternal, protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), printCallback);
            }
        } else if (printerType == 99) {
            // Type 99 path: margins that do not fit the page report code 24 before any copy is
            // counted.
            if (CommonDraw.marginError(rotation, marginLeft, marginTop, marginRight, marginBottom, width, height)) {
                printCallback.onAbnormalResponse(24);
                return;
            }
            // A job cancelled earlier ends here with jobFinished set, so a waiting cancelJob
            // returns true.
            if (cancelled) {
                jobFinished = true;
                return;
            }
            jobFinished = false;
            if (count < 1) {
                count = 1;
            }
            pagesPrinted += count;
            int labelGap;
            // position maps to the device gap type: 1→2, 2→3, 3→0. Any other value reports code
            // 21.
            switch (position) {
                case 1:
                    labelGap = 2;
                    break;
                case 2:
                    labelGap = 3;
                    break;
                case 3:
                    labelGap = 0;
                    break;
                default:
                    printCallback.onAbnormalResponse(21);
                    return;
            }
            if (density > 15) {
                density = 15;
            }
            if (density < 1) {
                density = 1;
            }
            // The clamp to 1..15 and the minus one give 0..14. Example: 3 becomes PRINT_DENSITY 2,
            // and 20 becomes 14.
            int printDensity = density - 1;
            for (int copy = 0; copy < count; copy++) {
                if (cancelled) {
                    jobFinished = true;
                    return;
                }
                // jobFinished only turns true as the last copy is handed over, so cancelJob keeps
                // waiting while copies remain.
                jobFinished = (copy == count - 1);
                // A missing bitmap ends the job. The code 5 report is only made once, until
                // startPage turns reportErrors back on.
                if (bitmap == null) {
                    if (reportErrors) {
                        printCallback.onAbnormalResponse(5);
                        reportErrors = false;
                    }
                    return;
                }
                boolean drawn;
                // At 90 and 270 degrees, the job and drawing size swap width and height. The
                // margins are passed in a rotated order, so each page edge's margin lands on the
                // matching side of the bitmap.
                switch (rotation) {
                    case 90:
                        //旋转90度，宽高对调
                        deviceController.startJob(dotsToMm(height), dotsToMm(width), 0);
                        Bitmap bm90 = BitmapFileUtils.processingPictures(bitmap, marginBottom, marginLeft, marginTop, marginRight, getDotsPerMm());
                        drawn = deviceController.drawBitmap(bm90, 0.0, 0.0, dotsToMm(height), dotsToMm(width));
                        break;
                    case 180:
                        deviceController.startJob(dotsToMm(width), dotsToMm(height), 0);
                        Bitmap bm180 = BitmapFileUtils.processingPictures(bitmap, marginRight, marginBottom, marginLeft, marginTop, getDotsPerMm());
                        drawn = deviceController.drawBitmap(bm180, 0.0, 0.0, dotsToMm(width), dotsToMm(height));
                        break;
                    case 270:
                        //旋转270度，宽高对调
                        deviceController.startJob(dotsToMm(height), dotsToMm(width), 0);
                        Bitmap bm270 = BitmapFileUtils.processingPictures(bitmap, marginTop, marginRight, marginBottom, marginLeft, getDotsPerMm());
                        drawn = deviceController.drawBitmap(bm270, 0.0, 0.0, dotsToMm(height), dotsToMm(width));
                        break;
                    default:
                        deviceController.startJob(dotsToMm(width), dotsToMm(height), 0);
                        Bitmap bm = BitmapFileUtils.processingPictures(bitmap, marginLeft, marginTop, marginRight, marginBottom, getDotsPerMm());
                        drawn = deviceController.drawBitmap(bm, 0.0, 0.0, dotsToMm(width), dotsToMm(height));
                        break;
                }
                LogFileUtils.e(TAG, "SDK-功能测试-B11-绘制图片是否成功：" + drawn);
                Bundle bundle = new Bundle();
                if (labelGap >= 0) {
                    bundle.putInt("GAP_TYPE", labelGap);
                }
                if (printDensity >= 0) {
                    bundle.putInt("PRINT_DENSITY", printDensity);
                }
                // A failed print stops the remaining copies without a callback.
                boolean success = deviceController.print(bundle);
                if (!success) {
                    return;
                }
            }
        } else if (printerType == 199) {
            // Socket printer path: after the margin check, pagesQueued grows before the cancel
            // check, so PagePrintThread's progress numbers continue from earlier submits.
            if (CommonDraw.marginError(rotation, marginLeft, marginTop, marginRight, marginBottom, width, height)) {
                printCallback.onAbnormalResponse(24);
                return;
            }
            if (count < 1) {
                count = 1;
            }
            pagesQueued += count;
            if (cancelled) {
                jobFinished = true;
                return;
            }
            jobFinished = false;
            // Printing runs on a new thread, so this method returns before any page is printed.
            // Progress, errors and completion arrive through printCallback.
            new PagePrintThread(count, position, density, printCallback).start();
        } else {
            // No handler set and a type other than 99 or 199 means no printer path: code 17.
            printCallback.onAbnormalResponse(17);
            HeartbeatController.getInstance().enabled = true;
        }
    }

    /**
     * 取消打印
     *
     * @return boolean
     */
    public boolean cancelJob() {
        // Types 99 and 199 set cancelled, then wait up to 300 × 10 ms = 3 s for the print loop to
        // set jobFinished; true means it stopped in time. A second cancel returns false at once.
        // Stream types hand the cancel to the print-job handler.
        LogFileUtils.d(TAG, "SDK-功能测试-调用cancelJob方法");
        if (printerType == 99) {
            if (cancelled) {
                HeartbeatController.getInstance().enabled = true;
                return false;
            }
            cancelled = true;
            // Type 99 also cancels inside deviceController, so a copy already being printed is
            // stopped as well.
            deviceController.cancel();
            for (int i = 0; i < 300; ++i) {
                if (true == jobFinished) {
                    return true;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } else if (printerType == 199) {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            for (int i = 0; i < 300; ++i) {
                if (true == jobFinished) {
                    return true;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } else {
            // With no usable stream link there is no job to cancel, so true is returned.
            if (protocolDelegate == null || !protocolDelegate.isConnected() || protocolDelegate.getOutputStream() == null || protocolDelegate.getInputStream() == null) {
                return true;
            }
            if (printerDelegate != null) {
                if (printCallback != null) {
                    boolean isSuccess = printerDelegate.getPrintJobHandler().cancelJob(protocolDelegate.getOutputStream(), protocolDelegate.getInputStream(), printCallback);
                    // As with endJob, the heartbeat is only resumed when the cancel succeeds.
                    if (isSuccess) {
                        HeartbeatController.getInstance().enabled = true;
                    }
                    return isSuccess;
                }
            }
            return false;
        }
    }

    /**
     * 条码校验
     *
     * @param content     String
     * @param barcodeType int
     * @return int
     */
    public int checkBarcodeFormat(String content, int barcodeType) {
        // Null or blank content returns FORMAT_EMPTY. The nine listed linear types go to
        // BarCodeUtil's format check, and any other type returns -1.
        int returnCode = -1;
        if (content == null || "".equals(content.trim())) {
            returnCode = BarCodeUtil.FORMAT_EMPTY;
            return returnCode;
        }

        if ((barcodeType == EncodeUtil.CODE_128) ||
                (barcodeType == EncodeUtil.CODE_39) ||
                (barcodeType == EncodeUtil.CODE_93) ||
                (barcodeType == EncodeUtil.UPC_E) ||
                (barcodeType == EncodeUtil.CODABAR) ||
                (barcodeType == EncodeUtil.ITF) ||
                (barcodeType == EncodeUtil.UPC_A) ||
                (barcodeType == EncodeUtil.EAN_8) ||
                (barcodeType == EncodeUtil.EAN_13)) {
            returnCode = BarCodeUtil.barcodeFormatCheck(barcodeType, content);
        }
        return returnCode;
    }

    public Bitmap generateBarcode(String content, String extraContent, int barcodeType,
                                  int width, int height, int margin, int barcodeFormat, int labelTextAlign) {
        Bitmap bitmap;
        // Only these five types are drawn through CommonDraw. UPC and EAN types, and any other
        // type, get a blank ARGB_8888 bitmap of the requested size. createBitmap throws
        // IllegalArgumentException when width or height is 0 or less.
        if (barcodeType == EncodeUtil.CODE_128 ||
                barcodeType == EncodeUtil.CODE_39 ||
                barcodeType == EncodeUtil.CODE_93 ||
                barcodeType == EncodeUtil.CODABAR ||
                barcodeType == EncodeUtil.ITF) {
            bitmap = CommonDraw.generateEmptyBarCode(content, extraContent, barcodeType, width, height,
                    margin, barcodeFormat, labelTextAlign);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Rounds up to whole dots. Example at 8 dots/mm: 50 mm gives 400.0 and stays 400, while 12.3
     * mm gives 98.4 and becomes 99. A fractional part under 1e-10 counts as whole, so
     * 400.00000000001 stays 400.
     */
    public int mmToDots(double mm) {
        double fDots = dotsPerMm * mm;
        int dotsMm = 0;
        if (fDots - Math.floor(fDots) < 1e-10) {
            dotsMm = (int) fDots;
        } else {
            dotsMm = (int) fDots + 1;
        }
        return dotsMm;
    }

    /**
     * Only the four right angles are kept, and any other value becomes 0. Example: 45 and -90 both
     * give 0.
     */
    public final int normalizeRotation(int rotation) {
        switch (rotation) {
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    /**
     * Prints one submit's pages on the socket printer, in the background. It reads the page size,
     * margins, rotation and bitmap from the enclosing manager, and coordinates with cancelJob
     * through cancelled and jobFinished.
     */
    public class PagePrintThread extends Thread {
        public int pageCount;
        public int gapType;
        public int density;
        public PrintCallback printCallback;

        public PagePrintThread(int count, int gapType, int density, PrintCallback printCallback) {
            pageCount = count;
            this.gapType = gapType;
            this.density = density;
            this.printCallback = printCallback;
        }

        @Override
        public void run() {
            super.run();
            // 5 is the gap value used when gapType is 2.
            int labelGap = 5;
            if (cancelled) {
                jobFinished = true;
                return;
            }
            if (bitmap == null) {
                printCallback.onAbnormalResponse(5);
                return;
            }
            // Density is sent before the gap type is checked, so an invalid gapType still changes
            // the density before code 21 is reported. For type 199, setPrintDensity clamps to
            // 1..5.
            setPrintDensity(density);
            switch (gapType) {
                case 1:
                    labelGap = 1;
                    break;
                case 2:
                    break;
                case 3:
                    labelGap = 0;
                    break;
                case 4:
                    labelGap = 4;
                    break;
                default:
                    printCallback.onAbnormalResponse(21);
                    return;
            }
            for (int i = 0; i < pageCount; i++) {
                // Progress counts across submits since startPage. Example: pages queued in batches
                // of 2 and then 3 make pagesQueued 5, so this thread reports 3, 4 and 5.
                printCallback.onPrintProgress(pagesQueued - pageCount + i + 1);
                // The margins are applied to a copy, so every page starts from the drawn bitmap.
                Bitmap page;
                switch (rotation) {
                    case 90:
                        page = BitmapFileUtils.processingPictures(bitmap, marginBottom, marginLeft, marginTop, marginRight, getDotsPerMm());
                        break;
                    case 180:
                        page = BitmapFileUtils.processingPictures(bitmap, marginRight, marginBottom, marginLeft, marginTop, getDotsPerMm());
                        break;
                    case 270:
                        page = BitmapFileUtils.processingPictures(bitmap, marginTop, marginRight, marginBottom, marginLeft, getDotsPerMm());
                        break;
                    default:
                        page = BitmapFileUtils.processingPictures(bitmap, marginLeft, marginTop, marginRight, marginBottom, getDotsPerMm());
                        break;
                }
                // width and height are the dot sizes from startPage, and they are passed unswapped
                // even for 90 and 270.
                bluetoothPrinter.printBitmap(page, 0, 0, width, height, 0, labelGap);
                // jobFinished turns true after the last page is sent, so a cancelJob waiting on it
                // can return.
                jobFinished = (i == pageCount - 1);
                if (cancelled) {
                    jobFinished = true;
                    return;
                }
                try {
                    // A pause between pages that scales with the label height: 4 ms per dot row,
                    // so 240 rows wait 960 ms.
                    Thread.sleep(height * 4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (cancelled) {
                jobFinished = true;
                return;
            }
            // Completion is only reported when the loop ran to the end without a cancel.
            printCallback.onPrintPageCompleted();
        }
    }
}
