/*
 * Drives a Bluetooth printer over SPP sockets or a BLE transport through two state machines fed by
 * one worker message queue. Calls such as open, connect, printBitmap and cancel only post numbered
 * messages. handleMessage2 drops cancelled messages and passes the rest to mainFsm, whose
 * onMainFsmEvent runs connecting, header negotiation, parameter queries, idle and the print, data
 * and parameter jobs; onBondFsmEvent drives bondFsm, which enables the adapter, pairs and
 * discovers. Printer replies come through onResponse, which fills nextParams and posts completion
 * messages back to the queue. Requests a state cannot take yet wait in pendingMessages until
 * flushPending replays them. connect, reconnect, print and cancel calls check isOpen first and do
 * nothing before open has succeeded.
 */
package com.melbebex.www.jcprintersdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dothantech.bluetooth.BluetoothUtils;
import com.dothantech.common.AppContext;
import com.dothantech.common.CommonUtils;
import com.dothantech.printer.BitmapConverter;
import com.dothantech.printer.IDzPrinter;
import com.dothantech.printer.IDzPrinter.AddressType;
import com.dothantech.printer.IDzPrinter.GeneralProgress;
import com.dothantech.printer.IDzPrinter.PrintFailReason;
import com.dothantech.printer.IDzPrinter.PrintProgress;
import com.dothantech.printer.IDzPrinter.PrinterAddress;
import com.dothantech.printer.IDzPrinter.PrinterListener;
import com.dothantech.printer.IDzPrinter.PrinterState;
import com.dothantech.printer.IDzPrinter.ProgressCallback;
import com.dothantech.printer.IDzPrinter.ProgressInfo;
import com.dothantech.view.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BluetoothPrinter extends BasePrinter implements PrinterControl, PrinterControl.DeviceEvents {
    /**
     * Process-wide singleton, created lazily by getInstance and cleared by close when the closing
     * object is the one stored here.
     */
    public static BluetoothPrinter instance;
    public static final Logger LOG = Logger.getLogger("Bluetooth.Printer");
    /**
     * Read once at class load from a boolean resource. When true, the header-negotiation state
     * sends a CMD_HEADER probe with the probe head bytes and waits for its reply before querying
     * parameters.
     */
    public static boolean probeHeader = ResourceFlags.getBoolean(2132082709, false);
    /**
     * Read from a boolean resource that defaults to true. When set, a foreground handler is
     * created, and the connected states drop the link while the app is not visible and reconnect
     * once it is visible again.
     */
    public static boolean backgroundDisconnect = ResourceFlags.getBoolean(2132082706, true);
    /* Address prefix used for the BLE side of dual-mode printers. */
    public static String dualBlePrefix;
    public static boolean defaultFlag;
    /**
     * Cleared by the first open call that receives a BaseActivity, so the storage and location
     * permission request is made at most once per process.
     */
    public static boolean requestPermissions;
    /* Delays in seconds between automatic reconnect attempts. */
    public static long[] reconnectDelays;
    public BroadcastReceiver adapterReceiver;
    public BroadcastReceiver discoveryReceiver;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Response packet most recently delivered by message 536870912. States that wait for a
     * specific reply, such as the header probe and the data-reply state, read its command and
     * payload.
     */
    public ResponsePacket lastResponse;
    /**
     * Progress callback of the operation now running. notifyCallback clears it after any progress
     * other than Start or Info, so each operation gets exactly one final report.
     */
    public ProgressCallback callback;
    /**
     * Address from the last accepted connect call. reconnect, printBitmap and printJob need it to
     * be non-null, and findOrCreateDevice hands out this same object for a matching address.
     */
    public PrinterAddress pendingTarget;
    /**
     * Pairing target held by the bond machine while it bonds; set back to null each time that
     * machine re-enters its idle state.
     */
    public ConnectTarget connectTarget;
    /**
     * Messages the main machine answered with 2, meaning not now. The list is created on first
     * use, and flushPending and cancelPending set it back to null once it is empty.
     */
    public ArrayList<Message> pendingMessages;
    /**
     * Thread running SocketConnector for the current SPP attempt; set under lock when started and
     * cleared when the socket-connect state exits.
     */
    public Thread workerThread;
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public InputPump inputPump;
    public BleTransport transport;
    public Object pendingJob;
    public Bundle pendingParams;
    /**
     * Command chain of the running print or data job, together with the next chunk of it to write;
     * a null chunk means every chunk has been written.
     */
    public FixedBuffer.BufferChain pendingData;
    public FixedBuffer.BufferChunk pendingChunk;
    /**
     * Copies requested for the current print; the print-start state makes it at least 1.
     */
    public int copies;
    /**
     * Copy counter with a sign rule. A negative value means the copy numbered by its absolute
     * value has not started sending, and a positive one means it is in progress. Starting at -1,
     * the first write flips it to 1; after copy 1 of 2 ends it becomes -2, and the next write
     * flips it to 2.
     */
    public int copyIndex;
    public Context context;
    public PrinterListener listener;
    public StateMachine mainFsm;
    public StateMachine bondFsm;
    /**
     * Discovery flags passed with message 131072. If the low two bits equal 1, discovery starts
     * with classic inquiry; any other value starts with an LE scan.
     */
    public int bondFlags;
    /**
     * Callback of a discovery request, moved into callback when the discovery state is entered.
     */
    public ProgressCallback bondCallback;
    @SuppressLint("HandlerLeak")
    public Handler handler = !BluetoothPrinter.backgroundDisconnect ? null : new MyHandler(this);
    /**
     * Free bytes in the printer's receive buffer, as last reported by a CMD_BUFFER reply. The
     * print sender subtracts each chunk it writes and waits for a new report when the next chunk
     * does not fit.
     */
    public int bufferSpace = 0;
    /**
     * Last print status byte. queryPrintStatus resets it to -1, which checkPrintError treats as no
     * error because it is at most 11.
     */
    public byte printStatus = 0;
    /**
     * Counts reconnect attempts in the reconnect-wait state and indexes reconnectDelays. It is
     * reset when a connection reaches the connected state or the machine returns to disconnected.
     */
    public int retryCount = 0;
    /**
     * Tells onResponse which field a CMD_DEVICE_NAME reply fills: stage 1 fills the device name, 2
     * the system info and 3 the manufacture info. Each such reply advances the stage by one.
     */
    public byte queryStage = 0;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Delayed task that releases the wake lock. It is kept so a new job can cancel a pending
     * release instead of taking a second lock.
     */
    public Runnable wakeLockReleaser = null;
    /**
     * Message-code bits to cancel, OR-ed in by cancel and close. handleMessage2 drops any queued
     * message whose what shares a bit with this mask, until a message 2 is handled and clears it.
     */
    public int pendingMask = 0;
    public PrinterState state = PrinterState.Disconnected;
    /**
     * Signalled on every onStateChange, so waitForState wakes before its 100 ms poll runs out.
     */
    public WaitLock stateLock = new WaitLock();
    public AddressType addressType = AddressType.SPP;
    public PrinterAddress currentDevice = null;
    public BluetoothUtils.DeviceInfo deviceInfo = new BluetoothUtils.DeviceInfo();
    /**
     * Parameters published through getParams and getPrinterInfo. applyNextParams replaces them
     * wholesale, and they become a fresh ParamsFactory object when the target address changes.
     */
    public PrinterParams params = ParamsFactory.create(null);
    /**
     * Working copy that onResponse writes into while queries run. Each query state starts it as a
     * clone of params, so fields the printer does not answer keep their previous values.
     */
    public PrinterParams nextParams = ParamsFactory.create(null);

    static {
        String prefix = StringResources.get(2132082707);
        // A missing resource becomes an empty string before normalizing, so the later startsWith
        // and substring calls never see null.
        dualBlePrefix = StringUtil.normalize(prefix != null ? prefix : "");
        defaultFlag = false;
        requestPermissions = true;
        // Empty by default, so the reconnect-wait state schedules no timed retry unless this array
        // is filled. With {1, 5}, the first wait is 1000 ms, the second 5000 ms, and the third
        // schedules nothing.
        reconnectDelays = new long[]{};
    }

    public static WaitLock getLock(BluetoothPrinter printer) {
        return printer.lock;
    }

    /**
     * Resolves the transport for a connect. Returns null for a missing MAC, for BLE when BLE is
     * not supported, or for an unknown type, so a returned request always carries SPP or BLE as
     * its addressType.
     */
    public static ConnectRequest createConnectRequest(PrinterAddress address, ProgressCallback progressCallback) {
        if (address != null && !TextUtils.isEmpty(address.macAddress)) {
            AddressType type = address.addressType;
            String mac = StringUtil.normalize(address.macAddress);
            switch (address.addressType) {
                case SPP:
                    break;
                case BLE:
                    if (!AppContext.isBleSupported()) {
                        return null;
                    }
                    break;
                // A dual-mode address becomes SPP when already bonded. It becomes BLE when it
                // already starts with the BLE prefix, or BLE with the prefix written over its
                // start when BLE is supported on Lollipop or later. Otherwise it becomes SPP.
                case DUAL:
                    if (BluetoothUtils.getBondState(mac) == BluetoothDevice.BOND_BONDED) {
                        type = AddressType.SPP;
                        break;
                    }
                    if (mac.startsWith(dualBlePrefix)) {
                        if (!AppContext.isBleSupported()) {
                            return null;
                        }
                        type = AddressType.BLE;
                        break;
                    }
                    if (AppContext.isBleSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        type = AddressType.BLE;
                        // Overwrites as many leading characters as the prefix has and keeps the
                        // rest. A 17-character MAC with an n-character prefix therefore stays 17
                        // characters long.
                        mac = dualBlePrefix + mac.substring(dualBlePrefix.length());
                        break;
                    }
                    type = AddressType.SPP;
                    break;
                default:
                    return null;
            }
            PrinterAddress target = new PrinterAddress(address.shownName, mac, address.addressType);
            return new ConnectRequest(type, target, progressCallback);
        }
        return null;
    }

    /**
     * Creates the singleton under the class lock, so concurrent first calls share one object; open
     * must still be called before it does any work.
     */
    public static PrinterControl getInstance() {
        BluetoothPrinter printer;
        synchronized (BluetoothPrinter.class) {
            if (instance == null) {
                instance = new BluetoothPrinter();
                LOG.verbose();
            }
            printer = instance;
        }
        return printer;
    }

    /**
     * Parses a text address and runs the blocking connect below.
     */
    public boolean connect(String address) {
        return connect(BluetoothUtils.parseAddress(address));
    }

    /**
     * Tears down in dependency order. Both state machines move to state 0 first, so their exit
     * handlers (closing sockets, reporting failures) run while context and listener are still set.
     * Then the adapter receiver and foreground handler are removed, and finally the published
     * state is reset before the base class clean-up.
     */
    @Override
    public final void cleanup() {
        StateMachine bondFsm = this.bondFsm;
        if (bondFsm != null) {
            bondFsm.transition(0);
            this.bondFsm = null;
        }
        StateMachine mainFsm = this.mainFsm;
        if (mainFsm != null) {
            mainFsm.transition(0);
            this.mainFsm = null;
        }
        BroadcastReceiver receiver = adapterReceiver;
        if (receiver != null) {
            ResourceFlags.unregisterReceiver(context, receiver);
            adapterReceiver = null;
        }
        Handler handler = this.handler;
        if (handler != null) {
            AppContext.foregroundHandlers.unregister(handler);
        }
        synchronized (lock) {
            state = PrinterState.Disconnected;
            context = null;
            listener = null;
        }
        super.cleanup();
    }

    @Override
    public void close() {
        // The listener is dropped first, so no listener callbacks reach the caller while the
        // shutdown messages are handled.
        synchronized (lock) {
            listener = null;
        }
        synchronized (BluetoothPrinter.class) {
            if (this == instance) {
                instance = null;
            }
        }
        if (isOpen()) {
            prepareClose();
            synchronized (lock) {
                // 0xfffff with bit 8 removed leaves 0xffff7. A queued print 256 or pairing 65536
                // is therefore reported as cancelled by handleMessage2, while the close message 8
                // itself still reaches the state machines. The wake lock is released at once
                // rather than after the usual 15 seconds.
                pendingMask |= 0xfffff;
                pendingMask &= ~8;
            }
            releaseWakeLock(true);
            postMessage(8);
            LOG.debug();
        }
        super.close();
    }

    /**
     * Builds a snapshot from the published params. Fields the printer never reported keep whatever
     * ParamsFactory produced for the address.
     */
    public IDzPrinter.PrinterInfo getPrinterInfo() {
        PrinterParams p = getParams();
        return new IDzPrinter.PrinterInfo(p.deviceType, p.deviceName, p.softwareVersion, p.hardwareVersion,
                p.deviceAddress, p.addressTypeCode, p.printDpi, p.printWidth, p.serialNumber, p.systemInfo,
                p.manufactureInfo, p.printerStatus, p.capabilities, p.supportedFeatures);
    }

    public PrinterParams getParams() {
        PrinterParams printerParams;
        synchronized (lock) {
            printerParams = params;
        }
        return printerParams;
    }

    public PrinterState getState() {
        PrinterState printerState;
        synchronized (lock) {
            printerState = state;
        }
        return printerState;
    }

    /**
     * Returns null once the printer is closed, so every notify method quietly skips the listener
     * after close or cleanup.
     */
    public final PrinterListener getListener() {
        PrinterListener current;
        synchronized (lock) {
            if (!isOpen()) {
                return null;
            }
            current = this.listener;
        }
        return current;
    }

    /**
     * The address is looked up before closing so the 9437184 message can carry it. States that
     * handle 9437184 compare it with currentDevice through isCurrentDevice, so closing an old
     * socket does not disturb a newer connection. Nulling inputPump makes isCurrentReader false
     * for the old pump. The BLE transport is closed without posting that message.
     */
    public final void closeSocket() {
        synchronized (lock) {
            if (socket != null) {
                PrinterAddress address = findDevice(null, BluetoothUtils.getAddress(socket.getRemoteDevice()));
                BluetoothUtils.closeSocket(socket);
                socket = null;
                inputStream = null;
                outputStream = null;
                inputPump = null;
                postMessage(9437184, address);
            }
            if (transport != null) {
                transport.close();
                transport = null;
            }
        }
    }

    public final PrinterAddress getCurrentDevice() {
        PrinterAddress device;
        synchronized (lock) {
            device = currentDevice;
        }
        return device;
    }

    /**
     * Publishes nextParams and tells DeviceEvents listeners. Returns false without notifying when
     * no device is set, when there is no working copy, or when nothing changed. After a swap,
     * nextParams becomes a clone, so later replies cannot modify the object just published.
     */
    public final boolean applyNextParams() {
        PrinterParams oldParams;
        PrinterParams newParams;
        synchronized (lock) {
            if (currentDevice == null) {
                return false;
            }
            if (nextParams == null) {
                return false;
            }
            if (params.equals(nextParams)) {
                return false;
            }
            oldParams = params;
            newParams = nextParams;
            params = newParams;
            nextParams = newParams.clone();
        }
        notifyParamChanged(currentDevice, oldParams, newParams);
        return true;
    }

    /**
     * Only printers whose parsed series is 513 get a ResultCallbackFactory listener on the packet
     * parser; for all other series the parser's listener is set to null.
     */
    public final PacketParser.Listener createCallback() {
        if (deviceInfo.series != 513) {
            return null;
        }
        return new ResultCallbackFactory(this);
    }

    /**
     * True when the pairing target equals the device being connected. The pairing step uses it on
     * exit to reset the bond machine only when that machine was working for this connection.
     */
    public final boolean isTargetConnected() {
        boolean equals;
        synchronized (lock) {
            if (currentDevice == null) {
                return false;
            }
            if (connectTarget == null) {
                return false;
            }
            equals = currentDevice.equals(connectTarget.device);
        }
        return equals;
    }

    /**
     * True only for a Bluetooth address type with device flag bit 1 set. The buffer-wait states
     * then count 50000 free bytes instead of the printer's CMD_BUFFER figure.
     */
    public final boolean isBluetoothUsable() {
        PrinterAddress device = currentDevice;
        return (device == null ? false : AddressType.isBluetooth(device.addressType)) && (params.deviceFlags & 1) != 0;
    }

    /**
     * Takes one screen-bright wake lock per job. If a lock is still held from the previous job and
     * its delayed release is pending, the release is cancelled, so back-to-back jobs keep the same
     * lock. A failure to create the lock is printed and does not stop the job.
     */
    public final void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                try {
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, LOG.tag);
                    wakeLock.acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (wakeLockReleaser != null) {
                removeCallbacks(wakeLockReleaser);
                wakeLockReleaser = null;
            }
        }
    }

    /**
     * Non-forced reconnect to pendingTarget; see reconnectWith.
     */
    public boolean reconnect() {
        return reconnectWith(false, null);
    }

    /**
     * Starts the worker thread, blocks on lock until that thread signals, and then posts message
     * 1. A null context falls back to the application context, and open fails when there is none.
     * A second call while open only updates context and listener and returns true.
     */
    public boolean open(Context context, PrinterListener printerListener) {
        if (context == null) {
            context = AppContext.getContext();
            if (context == null) {
                return false;
            }
        }
        // The permission and reason arrays both have two entries, and each reason is resolved from
        // a string resource at the same index as its permission.
        if (requestPermissions && context instanceof BaseActivity) {
            requestPermissions = false;
            BaseActivity activity = (BaseActivity) context;
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
            int[] reasonIds = {2132082754, 2132082753};
            if (reasonIds.length <= 0) {
                PermissionHelper.request(activity, permissions, null, null);
            } else {
                String[] reasons = new String[reasonIds.length];
                for (int index = reasonIds.length - 1; index >= 0; index--) {
                    reasons[index] = StringResources.get(reasonIds[index]);
                }
                PermissionHelper.request(activity, permissions, reasons, null);
            }
        }
        synchronized (lock) {
            this.context = context.getApplicationContext();
            // The printer is never stored as its own listener, which would make every notify
            // method call back into itself.
            this.listener = printerListener == this ? null : printerListener;
        }
        if (isOpen()) {
            return true;
        }
        Thread thread = new Thread(this);
        thread.setPriority(8);
        thread.start();
        // Waits for the started thread to signal lock. isOpen then tells whether the worker's
        // handler came up; if not, cleanup undoes the context and listener stored above.
        lock.await();
        if (!isOpen()) {
            LOG.error();
            cleanup();
            return false;
        }
        LOG.debug();
        return postMessage(1);
    }

    /**
     * Records the mask at once, so messages already in the queue are cancelled by handleMessage2
     * before message 2 arrives, and then posts 2 so the states see the mask in arg1. For example,
     * cancel(0x100) makes a queued print request 256 report Cancelled, and the printing states
     * fail a running job when they see bit 0x100.
     */
    public void cancel(int mask) {
        synchronized (lock) {
            if (!isOpen()) {
                return;
            }
            synchronized (lock) {
                pendingMask |= mask;
            }
            postMessage(2, mask);
        }
    }

    /**
     * Parameter-query state. On entry it leaves extended reply mode, clones params into nextParams
     * and sends the basic query 10 ms later. A failed write, or 6 s without the completion message
     * 268435456, returns to the disconnected state. On completion it either runs the extended
     * query when the printer reported extended info, or publishes params, reports Success and goes
     * idle.
     */
    public final int onQueryParamsState(int event) {
        if (event != 268435456) {
            switch (event) {
                case StateMachine.EVENT_ENTER:
                    ResponsePacket.extendedMode = false;
                    synchronized (lock) {
                        nextParams = params.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.startTimer(10L);
                    break;
                case StateMachine.EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTimer();
                    break;
                case StateMachine.EVENT_TIMEOUT:
                    mainFsm.transition(16777216);
                    return 1;
                case StateMachine.EVENT_TIMER:
                    if (!sendQuery(1)) {
                        mainFsm.transition(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        // Message 268435456 comes from onResponse when the CMD_BUFFER reply that ends a query
        // batch arrives, so replies that came before it are already in nextParams.
        if (ResponsePacket.hasExtendedInfo()) {
            mainFsm.transition(273678336);
        } else {
            applyNextParams();
            notifyCallback(GeneralProgress.Success, currentDevice);
            enterIdle(536936448);
        }
        return 1;
    }

    /**
     * Packs a batch of query commands into one buffer and writes it; any failing buffer.add aborts
     * without writing. Bit 1 adds the identity and setting queries, and bit 2 adds system and
     * manufacture info, printer status and capabilities between two CMD_HEADER switches. Any
     * non-zero flags end the batch with CMD_BUFFER, whose reply marks completion. Other bits are
     * not tested, so 255 behaves like 3.
     */
    public final boolean sendQuery(int flags) {
        FixedBuffer buffer = new FixedBuffer();
        // Flags 0 send the device-info query alone. Its own reply posts completion when longer
        // than 10 bytes, and queryStage is left unchanged.
        if (flags == 0) {
            if (!buffer.add(Packet.CMD_DEVICE_INFO)) {
                return false;
            }
            return writePackage(buffer);
        }
        int basic = flags & 1;
        if (basic != 0) {
            if (!buffer.add(Packet.CMD_DEVICE_INFO)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_DEVICE_NAME)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_SOFTWARE_VERSION)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_HARDWARE_VERSION)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_ADDRESSES)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_PRINT_DPI)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_PRINT_WIDTH)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_SERIAL_NUMBER)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_DENSITY)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_SPEED)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_GAP_TYPE)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_GAP_LENGTH)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_MOTOR_MODE)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_AUTO_POWER_OFF)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_LANGUAGE)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_MODEL_TEXT)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_VENDOR_TEXT)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_FIRMWARE_TEXT)) {
                return false;
            }
        }
        int extra = flags & 2;
        if (extra != 0) {
            if (!buffer.add(Packet.CMD_DEVICE_NAME, Packet.ARG_SYSTEM_INFO)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_DEVICE_NAME, Packet.ARG_MANUFACTURE_INFO)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_HEADER, (byte) 127)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_PRINTER_STATUS)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_CAPABILITIES, (byte) 0)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_HEADER, (byte) 0)) {
                return false;
            }
        }
        if (!buffer.add(Packet.CMD_BUFFER)) {
            return false;
        }
        // Sets the starting stage for CMD_DEVICE_NAME routing in onResponse. With flags 3 the
        // three name replies arrive as stages 1, 2 and 3; with flags 2 the two extra replies start
        // at stage 2.
        if (basic != 0) {
            queryStage = 1;
        } else if (extra != 0) {
            queryStage = 2;
        } else {
            queryStage = 0;
        }
        return writePackage(buffer);
    }

    /**
     * Creates both state machines and puts each in its 16777216 state. It then registers
     * adapter-state, bond-state and pairing-request broadcasts with AdapterReceiver.
     */
    @Override
    public final void onStart() {
        super.onStart();
        mainFsm = new MainFsm(this, "DzPrinter.MainFsm");
        bondFsm = new BondFsm(this, "DzPrinter.BondFsm");
        mainFsm.transition(16777216);
        bondFsm.transition(16777216);
        adapterReceiver = new AdapterReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        ResourceFlags.registerReceiver(context, adapterReceiver, filter);
    }

    /**
     * Events common to the connecting steps. A cancel (2) with connect bit 4 or reconnect bit 16
     * (mask 0x14) returns to disconnected and reports Cancelled. Close (8) or adapter turning off
     * (3145728) returns there without a report, and a socket-closed 9437184 for the current device
     * goes to reconnect-wait. A new connect for the same device restarts progress reporting with
     * the new callback; one for another device goes to reconnect-wait and is parked so it is
     * replayed there.
     */
    public final int onConnectingState(int event, int arg, Object obj) {
        if (event != 2) {
            if (event != 4) {
                if (event != 8 && event != 3145728) {
                    if (event != 9437184) {
                        switch (event) {
                            // Params are replaced only when the address changed, so reconnecting
                            // to the same printer keeps its last known values. An arg of 1, which
                            // startConnect passes for a forced reconnect, skips the Connecting
                            // state change and the Start report.
                            case StateMachine.EVENT_ENTER:
                                synchronized (lock) {
                                    if (!currentDevice.isSameAddress(params.deviceAddress)) {
                                        params = ParamsFactory.create(currentDevice);
                                    }
                                }
                                if (arg != 1) {
                                    setState(PrinterState.Connecting);
                                    notifyCallback(GeneralProgress.Start, currentDevice);
                                }
                                break;
                            case StateMachine.EVENT_EXIT:
                                // Closing here is why enterIdle hides socket and transport while
                                // it switches states: a successful connect must not close its own
                                // link. Failed only reaches a callback that has not had its final
                                // report, because notifyCallback clears the callback after one.
                                closeSocket();
                                notifyCallback(GeneralProgress.Failed, currentDevice);
                                break;
                            default:
                                // Request messages, whose codes lie within 0xff00, are parked
                                // until the connection settles.
                                if ((0xff00 & event) == event) {
                                    return 2;
                                }
                                // Any other event whose arg carries a bond-range bit (0xf0000)
                                // abandons this attempt and goes to reconnect-wait.
                                if ((0xf0000 & arg) != 0) {
                                    mainFsm.transition(33554432);
                                    return 1;
                                }
                                break;
                        }
                    } else if (isCurrentDevice(obj)) {
                        mainFsm.transition(33554432);
                        return 1;
                    }
                    return 0;
                }
                mainFsm.transition(16777216);
                return 1;
            }
            // A connect for the device already being connected keeps the attempt going and only
            // swaps in the new callback, reporting Success2 to the old one first.
            if (obj instanceof ConnectRequest) {
                Request request = (ConnectRequest) obj;
                synchronized (lock) {
                    if (currentDevice.equals(request.payload)) {
                        notifyCallback(GeneralProgress.Success2, currentDevice);
                        callback = request.callback;
                        setState(PrinterState.Connecting);
                        notifyCallback(GeneralProgress.Start, currentDevice);
                        return 3;
                    }
                }
                mainFsm.transition(33554432);
                return 2;
            }
            return 4;
        }
        // Only cancels that include the connect or reconnect bit abort the attempt; other cancel
        // bits fall through with result 1.
        if ((arg & 0x14) != 0) {
            mainFsm.transition(16777216);
            notifyCallback(GeneralProgress.Cancelled, currentDevice);
        }
        return 1;
    }

    /**
     * Device-info state, used for series 16 printers. It sends CMD_DEVICE_INFO once, 10 ms after
     * entry, and gives up after 6 s. On completion, protocol 0 (an unusable, short-range or failed
     * parse) returns to disconnected, series 0 continues with the parameter query, and any other
     * series publishes params and goes idle.
     */
    public final int onQueryInfoState(int event) {
        if (event != 268435456) {
            switch (event) {
                case StateMachine.EVENT_ENTER:
                    synchronized (lock) {
                        nextParams = params.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.startTimer(10L);
                    break;
                case StateMachine.EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTimer();
                    break;
                case StateMachine.EVENT_TIMEOUT:
                    mainFsm.transition(16777216);
                    return 1;
                case StateMachine.EVENT_TIMER:
                    if (!sendQuery(0)) {
                        mainFsm.transition(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (deviceInfo.protocol == 0) {
            mainFsm.transition(16777216);
        } else if (deviceInfo.series == 0) {
            mainFsm.transition(272629760);
        } else {
            applyNextParams();
            notifyCallback(GeneralProgress.Success, currentDevice);
            enterIdle(536936448);
        }
        return 1;
    }

    /**
     * Blocking connect. It posts the request, then waits up to 4500 ms for Connected when the
     * state is Connecting, or when it is still Disconnected and either an address is already known
     * or an address-type mapper exists. Any other state returns true at once. Because the request
     * is only queued, the state read here may still be the one from before it.
     */
    public boolean connect(PrinterAddress address) {
        if (!connectWithCallback(address, null)) {
            return false;
        }
        switch (getState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && AddressTypes.Mapper.current() == null) {
                    return false;
                }
                // fall through
            case Connecting:
                if (!waitForState(PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Non-blocking variant of connect(String): it returns once the request is queued.
     */
    public boolean connectAddress(String address) {
        return connectWithCallback(BluetoothUtils.parseAddress(address), null);
    }

    /**
     * Forwards only to a listener that implements DeviceEvents; plain PrinterListener
     * implementations never see parameter-setting progress.
     */
    public void notifySetParamProgress(PrinterAddress address, GeneralProgress progress) {
        if (LOG.info()) {
            switch (progress) {
                case Failed:
                case Timeout: {
                    Logger logger = LOG;
                    Object[] args = {address, progress};
                    if (logger.warn()) {
                        String.format("onSetParamProgress(%s, %s)", args);
                    }
                    break;
                }
                default: {
                    Logger logger = LOG;
                    Object[] args = {address, progress};
                    if (logger.info()) {
                        String.format("onSetParamProgress(%s, %s)", args);
                    }
                    break;
                }
            }
        }
        PrinterListener current = getListener();
        if (current != null && current instanceof DeviceEvents) {
            ((DeviceEvents) current).notifySetParamProgress(address, progress);
        }
    }

    /**
     * Non-blocking connect: resolves the transport, records the target and posts message 4. Params
     * are reset unless a target was already pending and the current params belong to the same
     * address, so repeated connects to one printer keep the information already read.
     */
    public boolean connectWithCallback(PrinterAddress address, ProgressCallback progressCallback) {
        if (!isOpen()) {
            return false;
        }
        ConnectRequest request = createConnectRequest(address, progressCallback);
        if (request == null) {
            return false;
        }
        PrinterAddress target = (PrinterAddress) request.payload;
        synchronized (lock) {
            if (pendingTarget == null || !target.isSameAddress(params.deviceAddress)) {
                params = ParamsFactory.create(target);
            }
            pendingTarget = target;
        }
        if (LOG.debug()) {
            Logger logger = LOG;
            String message = "DzPrinter.connect(" + target + ")";
            logger.debug();
        }
        return postMessage(4, request);
    }

    /**
     * Discovery progress goes only to DeviceEvents listeners.
     */
    public void notifyDiscoveryProgress(GeneralProgress progress, Object obj) {
        if (LOG.info()) {
            Logger logger = LOG;
            Object[] args = {progress, obj};
            if (logger.info()) {
                String.format("onDeviceDiscovery(%s, %s)", args);
            }
        }
        PrinterListener current = getListener();
        if (current != null && current instanceof DeviceEvents) {
            ((DeviceEvents) current).notifyDiscoveryProgress(progress, obj);
        }
    }

    /**
     * Single entry point of the worker queue. Message 32 carries an Intent and is handled here
     * without the state machine, and 536870912 records lastResponse before dispatch. Every other
     * message except 2 is dropped with a cancel report when its code shares a bit with
     * pendingMask. The rest go to mainFsm, and a result of 2 parks a copy for later replay.
     */
    @Override
    public final boolean handleMessage2(Message message) {
        if (LOG.debug()) {
            Logger logger = LOG;
            Object[] args = {message.what, message.toString()};
            if (logger.debug()) {
                String.format("handleMessage(0x%08X, %s)", args);
            }
        }
        int what = message.what;
        if (what == 2) {
            // Message 2 takes all bits requested since the last cancel into arg1 and clears the
            // mask, so later cancels start from an empty mask.
            synchronized (lock) {
                message.arg1 |= pendingMask;
                pendingMask = 0;
            }
        } else if (what == 32) {
            Object obj = message.obj;
            if (obj instanceof Intent) {
                IDzPrinter.PrinterInfo info = IDzPrinter.PrinterInfo.fromIntent((Intent) obj);
                if (info != null) {
                    int type = info.deviceType;
                    // Only device types 1 to 63 schedule a PrinterInfoTask, 600 ms later.
                    if (type > 0 && type <= 63) {
                        postDelayed(new PrinterInfoTask(this, info), 600L);
                    }
                }
            }
            return true;
        } else if (what == 536870912) {
            Object obj = message.obj;
            if (obj instanceof ResponsePacket) {
                lastResponse = (ResponsePacket) obj;
            } else {
                LOG.error();
            }
        } else {
            boolean cancelled;
            synchronized (lock) {
                // For example, after cancel(0x100), a queued 256 gives 0x100 & 256 != 0 and is
                // cancelled. Codes at or above 0x100000, such as 268435456, are outside the
                // 0xffff7 mask that close sets.
                cancelled = (pendingMask & message.what) != 0;
            }
            if (cancelled) {
                cancelMessage(message, GeneralProgress.Cancelled);
                return true;
            }
        }
        int result = mainFsm.dispatch(message.what, message.arg1, message.obj);
        if (result == 2) {
            // Deferred: keep a copy until the state machine can take it.
            Message copy = CommonUtils.copyMessage(message);
            if (copy != null) {
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                pendingMessages.add(copy);
            }
        } else if (result == 0 && message.what == 8388608) {
            Object obj = message.obj;
            if (obj instanceof BluetoothSocket) {
                BluetoothUtils.closeSocket((BluetoothSocket) obj);
            }
        }
        return true;
    }

    /**
     * Posts message 16 for the last target, with arg 1 when forced; the reconnect-wait state
     * passes that arg on to startConnect. Returns false when closed, when no connect was ever
     * requested, or when the target no longer resolves to a transport.
     */
    public final boolean reconnectWith(boolean force, ProgressCallback progressCallback) {
        if (!isOpen()) {
            return false;
        }
        PrinterAddress address;
        synchronized (lock) {
            if (pendingTarget == null) {
                return false;
            }
            address = pendingTarget;
        }
        ConnectRequest request = createConnectRequest(address, progressCallback);
        if (request == null) {
            return false;
        }
        PrinterAddress target = (PrinterAddress) request.payload;
        if (LOG.debug()) {
            Logger logger = LOG;
            String message = "DzPrinter.reconnect(" + target + ", " + force + ")";
            logger.debug();
        }
        return postMessage(16, force ? 1 : 0, request);
    }

    /**
     * Queues a print (message 256) without needing a live connection. Only an open printer and a
     * previously requested target are checked; the state machine parks or refuses the request
     * depending on its state.
     */
    public boolean printBitmap(Bitmap bitmap, Bundle bundle, ProgressCallback progressCallback) {
        if (bitmap == null) {
            return false;
        }
        synchronized (lock) {
            if (!isOpen()) {
                return false;
            }
            if (pendingTarget == null) {
                return false;
            }
        }
        return postMessage(256, new BitmapRequest(bitmap, bundle, progressCallback));
    }

    /**
     * State entered after a lost or failed connection. Connect (4) and reconnect (16) start a new
     * attempt, with arg 1 for a forced reconnect; close, adapter-off and a cancel with bits 0x14
     * return to disconnected. A timer fire reconnects with force only when the bond machine is not
     * discovering, the adapter is not in inquiry and the app is visible; otherwise it checks again
     * in 500 ms.
     */
    public final int onReconnectWaitState(int event, int arg, Object obj) {
        if (event != 2) {
            if (event != 4) {
                if (event == 8) {
                    mainFsm.transition(16777216);
                    return 3;
                }
                if (event != 16) {
                    if (event != 3145728) {
                        if (event != StateMachine.EVENT_TIMER) {
                            switch (event) {
                                case StateMachine.EVENT_ENTER: {
                                    AppContext.update();
                                    setState(PrinterState.Disconnected);
                                    // If parked requests (bits 0xff00) are waiting, the first
                                    // entry retries after 500 ms. On the next entry they are
                                    // failed with Timeout, one more retry is scheduled, and
                                    // retryCount restarts at 0. Without parked requests, retries
                                    // follow reconnectDelays.
                                    ArrayList<Message> list = pendingMessages;
                                    boolean hasRequests = false;
                                    if (list != null) {
                                        for (int index = list.size() - 1; index >= 0; index--) {
                                            if ((pendingMessages.get(index).what & 0xff00) != 0) {
                                                hasRequests = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (hasRequests) {
                                        if (this.retryCount <= 0) {
                                            mainFsm.startTimer(500L);
                                            this.retryCount++;
                                            return 0;
                                        }
                                        cancelPending(65280, GeneralProgress.Timeout);
                                        mainFsm.startTimer(500L);
                                        this.retryCount = 0;
                                        return 0;
                                    }
                                    int retry = this.retryCount;
                                    long[] delays = reconnectDelays;
                                    if (retry < delays.length) {
                                        mainFsm.startTimer(delays[retry] * 1000L);
                                        this.retryCount++;
                                    }
                                    return 0;
                                }
                                case StateMachine.EVENT_EXIT:
                                    mainFsm.stopTimer();
                                    return 0;
                                default:
                                    // A request arriving here posts a plain reconnect and is
                                    // parked when that succeeds. Otherwise, when a current device
                                    // is known, its callback and the matching listener event get
                                    // Failed.
                                    if ((0xff00 & event) == event) {
                                        synchronized (lock) {
                                            if (pendingTarget != null && reconnect()) {
                                                return 2;
                                            }
                                        }
                                        PrinterAddress device = getCurrentDevice();
                                        if (device != null) {
                                            if (obj instanceof Request) {
                                                Request request = (Request) obj;
                                                ProgressCallback requestCallback = request.callback;
                                                if (requestCallback != null) {
                                                    requestCallback.onProgress(GeneralProgress.Failed, request.payload);
                                                }
                                            }
                                            if (event != 256) {
                                                if (event != 1024) {
                                                    if (event == 2048 && obj instanceof DataRequest) {
                                                        notifySendDataProgress((FixedBuffer.BufferChain) ((DataRequest) obj).payload,
                                                                GeneralProgress.Failed);
                                                    }
                                                } else {
                                                    notifySetParamProgress(device, GeneralProgress.Failed);
                                                }
                                            } else if (obj instanceof BitmapRequest) {
                                                onPrintProgress(device, ((BitmapRequest) obj).payload, PrintProgress.Failed,
                                                        PrintFailReason.Other);
                                            }
                                        }
                                        return 4;
                                    }
                                    return 0;
                            }
                        }
                        StateMachine bond = this.bondFsm;
                        // Reconnection waits while the bond machine is in its discovery state
                        // (134217728), so scanning and connecting do not overlap.
                        int mask = StateMachine.stateMask(134217728);
                        if (134217728 != (bond.state & mask)
                                && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                                && AppContext.visibility == AppContext.Visibility.Visible) {
                            reconnectWith(true, null);
                        } else {
                            mainFsm.startTimer(500L);
                        }
                        return 1;
                    }
                    mainFsm.transition(16777216);
                    return 3;
                }
            }
            if (obj instanceof ConnectRequest) {
                startConnect((ConnectRequest) obj, event == 16 && arg != 0 ? 1 : 0);
                return 3;
            }
            return 4;
        }
        if ((arg & 0x14) != 0) {
            mainFsm.transition(16777216);
            return 3;
        }
        return 0;
    }

    /**
     * Expands a BitmapJob into one print request per bitmap. A closed job, or one without bitmaps,
     * posts nothing and returns false. Otherwise the job is marked started and its bitmaps are
     * copied, then posted in order; posting stops with false at the first one that cannot be
     * queued, and those already queued stay queued.
     */
    public boolean printJob(PrintJob job, Bundle bundle, ProgressCallback progressCallback) {
        if (job == null) {
            return false;
        }
        synchronized (lock) {
            if (!isOpen()) {
                return false;
            }
            if (pendingTarget == null) {
                return false;
            }
        }
        BitmapJob bitmapJob = (BitmapJob) job;
        List<Bitmap> list = new ArrayList<>();
        int result;
        if (bitmapJob.closed) {
            result = 8;
        } else {
            LinkedList<Bitmap> bitmaps = bitmapJob.bitmaps;
            if (bitmaps != null && bitmaps.size() > 0) {
                bitmapJob.started = true;
                for (Bitmap bitmap : bitmapJob.bitmaps) {
                    list.add(bitmap);
                }
                result = 0;
            } else {
                result = 5;
            }
        }
        if (result != 0) {
            list = null;
        }
        if (list != null && list.size() > 0) {
            for (Bitmap bitmap : list) {
                if (!printBitmap(bitmap, bundle, progressCallback)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Posts a pairing request (65536) for a text address. The bond machine pairs with it and
     * reports back to the main machine with message 5242880.
     */
    public boolean enqueueConnect(String address) {
        return TextUtils.isEmpty(address) || !isOpen() ? false : postMessage(65536, new ConnectTarget(address, null));
    }

    /**
     * Moves the main machine to idle (536936448) after a successful connect or parameter query.
     * The saved socket and transport are put back afterwards, so the connected states keep using
     * them.
     */
    public final void enterIdle(int event) {
        // Detach the connection while switching so the state exit does not close it.
        BluetoothSocket savedSocket = socket;
        socket = null;
        BleTransport savedTransport = this.transport;
        this.transport = null;
        mainFsm.transition(536936448);
        socket = savedSocket;
        this.transport = savedTransport;
    }

    /**
     * Polls the published state until it matches. A negative timeout waits without limit;
     * otherwise the timeout becomes an absolute uptime deadline. Each round waits at most 100 ms
     * on stateLock, shortened near the end: with 30 ms left it waits 30 ms, and once past the
     * deadline it returns false. A match on the first check returns true at once.
     */
    public boolean waitForState(PrinterState printerState, long timeout) {
        if (timeout >= 0L) {
            // Example: a 4500 ms timeout at uptime 10000 gives a deadline of 14500.
            timeout += SystemClock.uptimeMillis();
        }
        while (printerState != getState()) {
            long delay = 100L;
            if (timeout >= 0L) {
                long remaining = timeout - SystemClock.uptimeMillis();
                if (remaining < 0L) {
                    return false;
                }
                if (remaining == 0L) {
                    delay = 1L;
                } else if (remaining <= 100L) {
                    delay = remaining;
                }
            }
            stateLock.await(delay);
        }
        return true;
    }

    /**
     * The LE scan callback is dropped even if stopLeScan throws. Classic discovery is cancelled
     * only while its receiver is registered, so a second call does nothing.
     */
    public final void stopScan(boolean ble) {
        if (ble) {
            BleTransport current = this.transport;
            if (current != null) {
                current.setScanning(false);
            }
            try {
                if (leScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            leScanCallback = null;
            return;
        }
        BroadcastReceiver receiver = discoveryReceiver;
        if (receiver != null) {
            ResourceFlags.unregisterReceiver(context, receiver);
            discoveryReceiver = null;
            BluetoothUtils.cancelDiscovery();
        }
    }

    /**
     * Forwards to any listener type, not only DeviceEvents ones.
     */
    @Override
    public void onProgressInfo(ProgressInfo info, Object obj) {
        if (LOG.info()) {
            Logger logger = LOG;
            Object[] args = {info, obj};
            if (logger.info()) {
                String.format("onProgressInfo(%s, %s)", args);
            }
        }
        PrinterListener current = getListener();
        if (current != null) {
            current.onProgressInfo(info, obj);
        }
    }

    /**
     * Wakes waitForState callers before calling the listener; the new state is already stored by
     * setState at that point.
     */
    @Override
    public void onStateChange(PrinterAddress address, PrinterState printerState) {
        if (LOG.info()) {
            Logger logger = LOG;
            Object[] args = {address, printerState};
            if (logger.info()) {
                String.format("onStateChange(%s, %s)", args);
            }
        }
        stateLock.signalAll();
        PrinterListener current = getListener();
        if (current != null) {
            current.onStateChange(address, printerState);
        }
    }

    /**
     * Sends adapter turning on (1048576), on (2097152) and turning off (3145728) to both machines.
     * The bond dispatch stands to the left of the ||, so it runs even when the main machine
     * already handled the event. The Boolean sent with the progress info is true when either
     * machine handled it. Other adapter states are not forwarded.
     */
    public final void handleAdapterState(int adapterState) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_TURNING_ON: {
                boolean handled = mainFsm.dispatch(1048576) != 0;
                handled = bondFsm.dispatch(1048576) != 0 || handled;
                onProgressInfo(ProgressInfo.AdapterEnabling, Boolean.valueOf(handled));
                break;
            }
            case BluetoothAdapter.STATE_ON: {
                boolean handled = mainFsm.dispatch(2097152) != 0;
                handled = bondFsm.dispatch(2097152) != 0 || handled;
                onProgressInfo(ProgressInfo.AdapterEnabled, Boolean.valueOf(handled));
                return;
            }
            case BluetoothAdapter.STATE_TURNING_OFF: {
                boolean handled = mainFsm.dispatch(3145728) != 0;
                handled = bondFsm.dispatch(3145728) != 0 || handled;
                onProgressInfo(ProgressInfo.AdapterDisabled, Boolean.valueOf(handled));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Print progress goes to every listener type, with failures passed through like any other
     * step.
     */
    @Override
    public void onPrintProgress(PrinterAddress address, Object job, PrintProgress progress, Object detail) {
        if (LOG.info()) {
            if (progress == PrintProgress.Failed) {
                Logger logger = LOG;
                Object[] args = {address, job, progress, detail};
                if (logger.warn()) {
                    String.format("onPrintProgress(%s, %s, %s, %s)", args);
                }
            } else {
                Logger logger = LOG;
                Object[] args = {address, job, progress, detail};
                if (logger.info()) {
                    String.format("onPrintProgress(%s, %s, %s, %s)", args);
                }
            }
        }
        PrinterListener current = getListener();
        if (current != null) {
            current.onPrintProgress(address, job, progress, detail);
        }
    }

    @Override
    public void onPrinterDiscovery(PrinterAddress address, IDzPrinter.PrinterInfo info) {
        if (LOG.info()) {
            Logger logger = LOG;
            Object[] args = {address, info};
            if (logger.info()) {
                String.format("onPrinterDiscovery(%s, %s)", args);
            }
        }
        PrinterListener current = getListener();
        if (current != null) {
            current.onPrinterDiscovery(address, info);
        }
    }

    /**
     * Routes bond-range events, those whose bits all lie in 0xf0000, to the bond machine. A cancel
     * (2) first reports parked messages matching its mask as cancelled, then reaches the bond
     * machine only if the mask has a bond-range bit. It always returns 0.
     */
    public final int forwardToBondFsm(int event, int arg, Object obj) {
        if (event != 2) {
            if ((0xf0000 & event) == event) {
                bondFsm.dispatch(event, arg, obj);
            }
        } else {
            cancelPending(arg, GeneralProgress.Cancelled);
            if ((0xf0000 & arg) != 0) {
                bondFsm.dispatch(event, arg, obj);
            }
        }
        return 0;
    }

    /**
     * Bond progress goes only to DeviceEvents listeners.
     */
    public void notifyBondProgress(PrinterAddress address, GeneralProgress progress) {
        if (LOG.info()) {
            switch (progress) {
                case Failed:
                case Timeout: {
                    Logger logger = LOG;
                    Object[] args = {address, progress};
                    if (logger.warn()) {
                        String.format("onBondProgress(%s, %s)", args);
                    }
                    break;
                }
                default: {
                    Logger logger = LOG;
                    Object[] args = {address, progress};
                    if (logger.info()) {
                        String.format("onBondProgress(%s, %s)", args);
                    }
                    break;
                }
            }
        }
        PrinterListener current = getListener();
        if (current != null && current instanceof DeviceEvents) {
            ((DeviceEvents) current).notifyBondProgress(address, progress);
        }
    }

    /**
     * SPP connect step. Entry arms a 10 ms timer whose fire starts SocketConnector on its own
     * thread and allows 10 s for it; the result comes back as message 8388608. A socket whose two
     * streams both open becomes the live link, with a SocketInputPump feeding the parser, and
     * header negotiation (270532608) starts. Any other result closes what was returned and goes to
     * reconnect-wait.
     */
    public final int handleSocketEvent(int event, Object obj) {
        OutputStream output = null;
        if (event != 8388608) {
            switch (event) {
                case StateMachine.EVENT_ENTER:
                    mainFsm.startTimer(10L);
                    break;
                case StateMachine.EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTimer();
                    synchronized (lock) {
                        workerThread = null;
                    }
                    break;
                case StateMachine.EVENT_TIMEOUT:
                    notifyCallback(GeneralProgress.Timeout, currentDevice);
                    // The timeout is reported to the connect callback before the step is left.
                    mainFsm.transition(33554432);
                    return 1;
                case StateMachine.EVENT_TIMER: {
                    Thread thread = new Thread(new SocketConnector(this));
                    synchronized (lock) {
                        workerThread = thread;
                    }
                    thread.start();
                    mainFsm.startTimeout(10000L);
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        if (obj instanceof BluetoothSocket) {
            BluetoothSocket bluetoothSocket = (BluetoothSocket) obj;
            InputStream input = null;
            try {
                input = bluetoothSocket.getInputStream();
                output = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input != null && output != null) {
                socket = bluetoothSocket;
                inputStream = input;
                outputStream = output;
                // bufferSpace starts at 0 for each new socket; the first CMD_BUFFER reply sets it.
                bufferSpace = 0;
                // The pump and its parser listener are set under lock because isCurrentReader
                // reads inputPump under the same lock.
                synchronized (lock) {
                    this.inputPump = new SocketInputPump(this, inputStream);
                    InputPump pump = this.inputPump;
                    PacketParser.Listener parserListener = createCallback();
                    pump.parser.setListener(parserListener);
                }
                mainFsm.transition(270532608);
            } else {
                BluetoothUtils.closeSocket(bluetoothSocket);
                mainFsm.transition(33554432);
            }
        } else {
            mainFsm.transition(33554432);
        }
        return 1;
    }

    /**
     * BLE connect step. The timer creates a BleClient, installs the parser listener and connects
     * to currentDevice's MAC with a 10 s timeout; an immediate refusal reports Failed and goes to
     * reconnect-wait. Here the 8388608 message is tested as a PrinterAddress, and only one
     * matching the current device moves on to header negotiation.
     */
    public final int handleBleEvent(int event, Object obj) {
        if (event != 8388608) {
            switch (event) {
                case StateMachine.EVENT_ENTER:
                    mainFsm.startTimer(10L);
                    break;
                case StateMachine.EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTimer();
                    break;
                case StateMachine.EVENT_TIMEOUT:
                    notifyCallback(GeneralProgress.Timeout, currentDevice);
                    mainFsm.transition(33554432);
                    return 1;
                case StateMachine.EVENT_TIMER: {
                    String address = null;
                    synchronized (lock) {
                        if (currentDevice != null) {
                            address = currentDevice.macAddress;
                        }
                    }
                    this.transport = new BleClient(this, context);
                    BleTransport ble = this.transport;
                    PacketParser.Listener parserListener = createCallback();
                    ble.parser.setListener(parserListener);
                    if (this.transport.connect(address)) {
                        mainFsm.startTimeout(10000L);
                    } else {
                        notifyCallback(GeneralProgress.Failed, currentDevice);
                        mainFsm.transition(33554432);
                    }
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        if (isCurrentDevice(obj)) {
            mainFsm.transition(270532608);
        }
        return 1;
    }

    /**
     * Data-send progress goes only to DeviceEvents listeners; the chain's count is what the log
     * format uses.
     */
    public void notifySendDataProgress(FixedBuffer.BufferChain chain, GeneralProgress progress) {
        if (LOG.info()) {
            switch (progress) {
                case Failed:
                case Timeout: {
                    Logger logger = LOG;
                    Object[] args = {chain.count(), progress};
                    if (logger.warn()) {
                        String.format("onSendDataProgress(%d, %s)", args);
                    }
                    break;
                }
                default: {
                    Logger logger = LOG;
                    Object[] args = {chain.count(), progress};
                    if (logger.info()) {
                        String.format("onSendDataProgress(%d, %s)", args);
                    }
                    break;
                }
            }
        }
        PrinterListener current = getListener();
        if (current != null && current instanceof DeviceEvents) {
            ((DeviceEvents) current).notifySendDataProgress(chain, progress);
        }
    }

    /**
     * Called by applyNextParams outside the lock with both the replaced and the new parameter
     * objects.
     */
    public void notifyParamChanged(PrinterAddress address, PrinterParams oldParams, PrinterParams newParams) {
        if (LOG.info()) {
            Logger logger = LOG;
            Object[] args = {address, oldParams, newParams};
            if (logger.info()) {
                String.format("onPrinterParamChanged(%s, %s, %s)", args);
            }
        }
        PrinterListener current = getListener();
        if (current != null && current instanceof DeviceEvents) {
            ((DeviceEvents) current).notifyParamChanged(address, oldParams, newParams);
        }
    }

    /**
     * Reports a dropped message. A Request's own callback gets the progress first, and then the
     * listener gets the event matching the code. Connects (4, 16) get a Disconnected state for the
     * target. Prints (256) get a failed print with reason Cancelled, whatever progress is passed.
     * Parameter settings (1024) and data sends (2048) get their own progress, pairing (65536) gets
     * bond progress, and discovery (131072, 262144) gets discovery progress.
     */
    public final void cancelMessage(Message message, GeneralProgress progress) {
        if (LOG.debug()) {
            Logger logger = LOG;
            Object[] args = {message.toString()};
            if (logger.debug()) {
                String.format("DzPrinter.onCancelMessage(%s)", args);
            }
        }
        Object obj = message.obj;
        if (obj instanceof Request) {
            Request request = (Request) obj;
            ProgressCallback requestCallback = request.callback;
            if (requestCallback != null) {
                requestCallback.onProgress(progress, request.payload);
            }
        }
        int what = message.what;
        if (what != 4 && what != 16) {
            if (what != 256) {
                if (what != 1024) {
                    if (what != 2048) {
                        if (what != 65536) {
                            if (what == 131072 || what == 262144) {
                                notifyDiscoveryProgress(progress, null);
                            }
                        } else {
                            Object payload = message.obj;
                            if (payload instanceof ConnectTarget) {
                                notifyBondProgress(((ConnectTarget) payload).device, progress);
                                return;
                            }
                        }
                    } else {
                        Object payload = message.obj;
                        if (payload instanceof DataRequest) {
                            notifySendDataProgress((FixedBuffer.BufferChain) ((DataRequest) payload).payload, progress);
                            return;
                        }
                    }
                } else {
                    PrinterAddress device = currentDevice;
                    if (device != null) {
                        notifySetParamProgress(device, progress);
                        return;
                    }
                }
            } else {
                PrinterAddress device = currentDevice;
                if (device != null) {
                    Object payload = message.obj;
                    if (payload instanceof BitmapRequest) {
                        onPrintProgress(device, ((BitmapRequest) payload).payload, PrintProgress.Failed,
                                PrintFailReason.Cancelled);
                        return;
                    }
                }
            }
        } else {
            Object payload = message.obj;
            if (payload instanceof ConnectRequest) {
                onStateChange(normalizeDevice((PrinterAddress) ((ConnectRequest) payload).payload, false),
                        PrinterState.Disconnected);
            }
        }
    }

    /**
     * Routes bond broadcasts. The value 10000 goes only to the bond machine as 7340032, which
     * answers with a PairingTask for its target. BOND_NONE goes to both machines as 6291456, while
     * BOND_BONDING (4194304) and BOND_BONDED (5242880) go only to the bond machine. Progress info
     * is sent only when a machine handled the event.
     */
    public final void handleBondState(BluetoothDevice device, int bondState) {
        if (bondState != 10000) {
            switch (bondState) {
                case BluetoothDevice.BOND_NONE: {
                    boolean handled = mainFsm.dispatch(6291456, 0, device) != 0;
                    if (bondFsm.dispatch(6291456, 0, device) != 0 || handled) {
                        onProgressInfo(ProgressInfo.DeviceUnbonded,
                                findDevice(device.getName(), BluetoothUtils.getAddress(device)));
                        return;
                    }
                    break;
                }
                case BluetoothDevice.BOND_BONDING:
                    if (bondFsm.dispatch(4194304, 0, device) != 0) {
                        onProgressInfo(ProgressInfo.DeviceBonding,
                                findDevice(device.getName(), BluetoothUtils.getAddress(device)));
                        return;
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    if (bondFsm.dispatch(5242880, 0, device) != 0) {
                        onProgressInfo(ProgressInfo.DeviceBonded,
                                findDevice(device.getName(), BluetoothUtils.getAddress(device)));
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else {
            bondFsm.dispatch(7340032, 0, device);
        }
    }

    /**
     * Dispatches an event to the handler of the main machine's current state. Result 0 means the
     * event was not consumed, which handleAdapterState and handleBondState read as unhandled.
     * handleMessage2 parks a message answered with 2 and closes an unclaimed socket on 0.
     */
    public final int onMainFsmEvent(int fsmState, int event, int arg, Object obj) {
        switch (fsmState) {
            case 16777216:
                // A connect request starts connecting here; every other request is refused.
                if (obj instanceof Request && !(obj instanceof ConnectRequest)) {
                    Request request = (Request) obj;
                    ProgressCallback requestCallback = request.callback;
                    if (requestCallback != null) {
                        requestCallback.onProgress(GeneralProgress.Failed, request.payload);
                    }
                }
                if (event != 4 && event != 16) {
                    if (event != 256) {
                        if (event != 1024) {
                            if (event != 2048) {
                                if (event != StateMachine.EVENT_TIMER) {
                                    switch (event) {
                                        // Entry forgets the device and callbacks and stops
                                        // foreground tracking. 10 ms later it replays every parked
                                        // message (mask 65535), so each one is either refused with
                                        // Failed here or, for a connect, starts connecting.
                                        case StateMachine.EVENT_ENTER:
                                            AppContext.foregroundHandlers.unregister(this.handler);
                                            setState(PrinterState.Disconnected);
                                            callback = null;
                                            this.bondCallback = null;
                                            currentDevice = null;
                                            retryCount = 0;
                                            this.mainFsm.startTimer(10L);
                                            break;
                                        case StateMachine.EVENT_EXIT:
                                            this.mainFsm.stopTimer();
                                            break;
                                        default:
                                            break;
                                    }
                                    return 0;
                                }
                                flushPending(65535, true);
                                return 1;
                            }
                            if (obj instanceof DataRequest) {
                                notifySendDataProgress((FixedBuffer.BufferChain) ((DataRequest) obj).payload,
                                        GeneralProgress.Failed);
                            }
                            return 4;
                        }
                        PrinterAddress device = currentDevice;
                        if (device != null) {
                            notifySetParamProgress(device, GeneralProgress.Failed);
                        }
                        return 4;
                    }
                    PrinterAddress device = currentDevice;
                    if (device != null && obj instanceof BitmapRequest) {
                        onPrintProgress(device, ((BitmapRequest) obj).payload, PrintProgress.Failed, PrintFailReason.Other);
                    }
                    return 4;
                }
                // Connect (4) or reconnect (16) starts a connection; a non-zero arg on 16 marks it
                // forced.
                if (obj instanceof ConnectRequest) {
                    startConnect((ConnectRequest) obj, event != 16 || arg == 0 ? 0 : 1);
                    return 3;
                }
                return 4;
            case 33554432:
                return onReconnectWaitState(event, arg, obj);
            case 268435456:
                return onConnectingState(event, arg, obj);
            // Pairing step before the link is opened. For BLE, the bond machine is reset and sent
            // to its adapter-enable state with 33554432 as the next state, which only makes sure
            // Bluetooth is on. For SPP, a pairing request is queued for the device. The 65 s
            // timeout outlasts the bond machine's own 60 s limits.
            case 268500992: {
                if (event != 5242880) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            if (addressType == AddressType.BLE) {
                                bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                                bondFsm.transition(33554432, 33554432);
                            } else {
                                enqueueConnect(currentDevice.macAddress);
                            }
                            this.mainFsm.startTimeout(65000L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            // On leaving, the bond machine is reset only when it was pairing this
                            // very device.
                            if (isTargetConnected()) {
                                bondFsm.transition(16777216);
                            }
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            notifyCallback(GeneralProgress.Timeout, currentDevice);
                            this.mainFsm.transition(33554432);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // Message 5242880 is the bond machine's result. A non-zero arg parses device info
                // from the shown name and opens the BLE or socket connection; arg 0 goes to
                // reconnect-wait.
                int next;
                if (arg != 0) {
                    deviceInfo = new BluetoothUtils.DeviceInfo();
                    BluetoothUtils.parseDeviceInfo(currentDevice.shownName, deviceInfo);
                    if (addressType == AddressType.BLE) {
                        next = 269484032;
                    } else {
                        next = 268566528;
                    }
                } else {
                    next = 33554432;
                }
                this.mainFsm.transition(next);
                return 1;
            }
            case 268566528:
                return handleSocketEvent(event, obj);
            case 269484032:
                return handleBleEvent(event, obj);
            // Header negotiation. Series 16 uses the extended reply format and goes straight to
            // the device-info query. With probeHeader, a CMD_HEADER probe is sent using the probe
            // head bytes, and the state waits for a CMD_HEADER response. Otherwise the default
            // header is used and the parameter query follows. 6 s without progress returns to
            // disconnected.
            case 270532608: {
                if (event != 536870912) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            this.mainFsm.startTimeout(6000L);
                            this.mainFsm.startTimer(10L);
                            this.bufferSpace = 0;
                            return 0;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            return 0;
                        case StateMachine.EVENT_TIMEOUT:
                            this.mainFsm.transition(16777216);
                            return 1;
                        case StateMachine.EVENT_TIMER:
                            if (deviceInfo.series == 16) {
                                ResponsePacket.resetHeader();
                                ResponsePacket.extendedMode = true;
                                this.mainFsm.transition(271581184);
                            } else if (probeHeader) {
                                ResponsePacket.headByte1 = Packet.PROBE_HEAD1;
                                ResponsePacket.headByte2 = Packet.PROBE_HEAD2;
                                ResponsePacket.extendedMode = false;
                                FixedBuffer buffer = new FixedBuffer();
                                if (buffer.add(Packet.CMD_HEADER) && writePackage(buffer)) {
                                    return 1;
                                }
                                this.mainFsm.transition(16777216);
                            } else {
                                ResponsePacket.resetHeader();
                                ResponsePacket.extendedMode = false;
                                this.mainFsm.transition(272629760);
                            }
                            return 1;
                        default:
                            return 0;
                    }
                }
                // Only a CMD_HEADER reply moves on; other responses reaching this state are left
                // unconsumed.
                if (lastResponse.command != Packet.CMD_HEADER) {
                    return 0;
                }
                this.mainFsm.transition(272629760);
                return 1;
            }
            case 271581184:
                return onQueryInfoState(event);
            case 272629760:
                return onQueryParamsState(event);
            // Extended query, entered only when the printer reports extended info. A failed write
            // or a 6 s timeout still publishes what was gathered and goes idle, while a completed
            // query also reports Success to the connect callback.
            case 273678336: {
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            this.mainFsm.startTimeout(6000L);
                            this.mainFsm.startTimer(10L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            applyNextParams();
                            this.mainFsm.transition(536936448);
                            return 1;
                        case StateMachine.EVENT_TIMER:
                            if (!sendQuery(2)) {
                                this.mainFsm.transition(536936448);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                applyNextParams();
                notifyCallback(GeneralProgress.Success, currentDevice);
                enterIdle(536936448);
                return 1;
            }
            // Events shared by the connected states. Connect (4) is absorbed. Reconnect (16) drops
            // to disconnected and is parked so it runs again there. Close and adapter-off
            // disconnect, and a closed socket for this device goes to reconnect-wait. Entry
            // publishes Connected, resets retries and, with backgroundDisconnect, registers the
            // foreground handler; exit closes the socket and transport.
            case 536870912:
                if (event == 4) {
                    return 1;
                }
                if (event == 8 || event == 3145728) {
                    this.mainFsm.transition(16777216);
                    return 1;
                }
                if (event == 16) {
                    this.mainFsm.transition(16777216);
                    return 2;
                }
                if (event == 9437184) {
                    if (!isCurrentDevice(obj)) {
                        return 0;
                    }
                    this.mainFsm.transition(33554432);
                    return 1;
                }
                switch (event) {
                    case StateMachine.EVENT_ENTER:
                        setState(PrinterState.Connected);
                        retryCount = 0;
                        if (backgroundDisconnect) {
                            Handler foregroundHandler = this.handler;
                            AppContext.update();
                            AppContext.foregroundHandlers.register(foregroundHandler);
                        }
                        break;
                    case StateMachine.EVENT_EXIT:
                        closeSocket();
                        break;
                    default:
                        // Request messages reaching this handler are parked for later replay.
                        if ((0xff00 & event) == event) {
                            return 2;
                        }
                        break;
                }
                return 0;
            // Idle while connected. Every second the timer replays all parked messages; when none
            // were replayed, or on event 805306368, a non-visible app with backgroundDisconnect
            // set moves to the background state. A request message goes to the status check
            // (537919744) with its code as arg and is parked, so it can be replayed once the check
            // passes. A connect for the same device also runs the check, with code 4, while one
            // for another device disconnects and is parked.
            case 536936448:
                if (event != 4) {
                    if (event != 805306368) {
                        if (event != StateMachine.EVENT_TIMER) {
                            if (event != StateMachine.EVENT_ENTER) {
                                if (event != StateMachine.EVENT_EXIT) {
                                    if ((0xff00 & event) == event) {
                                        this.mainFsm.transition(537919744, event);
                                        return 2;
                                    }
                                } else {
                                    this.mainFsm.stopTimer();
                                }
                            } else {
                                setState(PrinterState.Connected);
                                this.mainFsm.startTimer(10L);
                            }
                            return 0;
                        }
                        this.mainFsm.startTimer(1000L);
                        if (flushPending(65535, true) > 0) {
                            return 1;
                        }
                    }
                    if (backgroundDisconnect && AppContext.visibility != AppContext.Visibility.Visible) {
                        this.mainFsm.transition(537001984);
                    }
                    return 1;
                }
                if (obj instanceof ConnectRequest) {
                    Request request = (ConnectRequest) obj;
                    PrinterAddress device = getCurrentDevice();
                    if (device != null) {
                        if (device.equals(request.payload)) {
                            this.mainFsm.transition(537919744, event);
                            return 3;
                        }
                        this.mainFsm.transition(16777216);
                        return 2;
                    }
                }
                return 4;
            // Link dropped while the app is in the background: entry closes the socket and
            // publishes Disconnected. When event 805306368 finds the app visible, or any request
            // arrives, the machine returns to disconnected and a reconnect is posted, with the
            // request parked so it runs after reconnecting. A connect or reconnect is parked the
            // same way without an extra reconnect, and socket-closed messages are absorbed.
            case 537001984:
                if (event != 4 && event != 16) {
                    if (event != 9437184) {
                        if (event != 805306368) {
                            if (event != StateMachine.EVENT_ENTER) {
                                if ((0xff00 & event) == event) {
                                    this.mainFsm.transition(16777216);
                                    reconnect();
                                    return 2;
                                }
                            } else {
                                closeSocket();
                                setState(PrinterState.Disconnected);
                            }
                            return 0;
                        }
                        if (AppContext.visibility == AppContext.Visibility.Visible) {
                            this.mainFsm.transition(16777216);
                            reconnect();
                        }
                    }
                    return 1;
                }
                this.mainFsm.transition(16777216);
                return 2;
            // Checks the printer before serving a request. Entry sends a print-status query; its
            // completion message 268435456 follows the trailing CMD_BUFFER reply, or the status
            // reply itself for series 16. A failed write or a 6 s timeout goes to reconnect-wait.
            // For a same-device connect (param 4), the state is republished through Connected2.
            // Otherwise one parked request is replayed into the routing state, or the machine
            // returns to idle when none is parked.
            case 537919744:
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            // param remembers which message code triggered the check, for use when
                            // the status reply completes.
                            this.mainFsm.param = arg;
                            if (!queryPrintStatus()) {
                                this.mainFsm.transition(33554432);
                                break;
                            }
                            this.mainFsm.startTimeout(6000L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            this.mainFsm.transition(33554432);
                            return 1;
                        default:
                            if ((0xff00 & event) == event) {
                                return 2;
                            }
                            break;
                    }
                    return 0;
                }
                if (this.mainFsm.param == 4) {
                    setState(PrinterState.Connected2);
                } else if (flushPending(65535, false) > 0) {
                    this.mainFsm.transition(537920000);
                    return 1;
                }
                this.mainFsm.transition(536936448);
                return 1;
            // Routes the replayed request within 100 ms. Print 256, parameter refresh 512,
            // parameter setting 1024 and data 2048 each enter their own job state with the request
            // as obj; if nothing arrives, the machine returns to idle.
            case 537920000:
                switch (event) {
                    case 256:
                        this.mainFsm.transition(537985280, arg, obj);
                        return 1;
                    case 512:
                        this.mainFsm.transition(539033600, arg, obj);
                        return 1;
                    case 1024:
                        this.mainFsm.transition(539099136, arg, obj);
                        return 1;
                    case 2048:
                        this.mainFsm.transition(538120448, arg, obj);
                        return 1;
                    case StateMachine.EVENT_ENTER:
                        this.mainFsm.startTimeout(100L);
                        break;
                    case StateMachine.EVENT_EXIT:
                        this.mainFsm.stopTimeout();
                        break;
                    case StateMachine.EVENT_TIMEOUT:
                        this.mainFsm.transition(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Events shared by the print states. Cancel bit 0x100, close or adapter-off fail the
            // job as Cancelled, and a socket-closed message for this device fails it as Other;
            // failPrint then picks disconnected or reconnect-wait from the event. Exit reports
            // Failed to a callback not yet finished, schedules the wake-lock release and forgets
            // the job, its chunks and the copy count.
            case 537985024:
                if (event != 2) {
                    if (event != 8 && event != 3145728) {
                        if (event != 9437184) {
                            switch (event) {
                                case StateMachine.EVENT_ENTER:
                                    setState(PrinterState.Printing);
                                    acquireWakeLock();
                                    if (!params.softwareVersion.equals("2.4") && !params.softwareVersion.equals("2.5")
                                            && !StringUtil.normalize(params.deviceName).startsWith("")
                                            && params.deviceName.indexOf("-2018") <= 0) {
                                        return 0;
                                    }
                                    failPrint(PrintFailReason.Cancelled, 8);
                                    return 0;
                                case StateMachine.EVENT_EXIT:
                                    notifyCallback(GeneralProgress.Failed, this.pendingJob);
                                    releaseWakeLock(false);
                                    this.pendingJob = null;
                                    this.pendingData = null;
                                    this.pendingChunk = null;
                                    copies = 0;
                                    return 0;
                                default:
                                    return 0;
                            }
                        }
                        if (isCurrentDevice(obj)) {
                            failPrint(PrintFailReason.Other, event);
                        }
                        return 1;
                    }
                } else if ((arg & 0x100) == 0) {
                    return 0;
                }
                failPrint(PrintFailReason.Cancelled, event);
                return 1;
            // Prepares a print. A Bitmap is turned into commands by BitmapConverter using
            // deviceInfo and params. A PrintData gets optional density, speed, gap type, gap
            // length and motor mode commands from the bundle ahead of its data; missing keys (-1)
            // and values outside 0 to 255 are left out.
            case 537985280: {
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            if (obj instanceof BitmapRequest) {
                                BitmapRequest request = (BitmapRequest) obj;
                                callback = request.callback;
                                this.pendingJob = request.payload;
                                Bundle printParams = request.bundle;
                                notifyCallback(GeneralProgress.Start, this.pendingJob);
                                PrinterAddress device = currentDevice;
                                onPrintProgress(device, this.pendingJob, PrintProgress.Connected, device);
                                Object job = this.pendingJob;
                                if (job instanceof Bitmap) {
                                    BitmapConverter converter = new BitmapConverter(deviceInfo, params);
                                    converter.convert((Bitmap) this.pendingJob, printParams);
                                    this.pendingData = converter.getCommands();
                                } else {
                                    FixedBuffer.BufferChain chain = null;
                                    if (job instanceof PrintData) {
                                        PrintData data = (PrintData) job;
                                        FixedBuffer.BufferChain commands = new FixedBuffer.BufferChain();
                                        if (printParams != null) {
                                            int density = printParams.getInt("PRINT_DENSITY", -1);
                                            if (density >= 0 && density <= 255) {
                                                commands.add(Packet.CMD_DENSITY, (byte) density);
                                            }
                                            int speed = printParams.getInt("PRINT_SPEED", -1);
                                            if (speed >= 0 && speed <= 255) {
                                                commands.add(Packet.CMD_SPEED, (byte) speed);
                                            }
                                            int gapType = printParams.getInt("GAP_TYPE", -1);
                                            if (gapType >= 0 && gapType <= 255) {
                                                commands.add(Packet.CMD_GAP_TYPE, (byte) gapType);
                                            }
                                            int gapLength = printParams.getInt("GAP_LENGTH_01MM", -1);
                                            if (gapLength >= 0) {
                                                if (gapLength > 16383) {
                                                    int min = Math.min(gapLength, 4194303);
                                                    commands.add(new byte[]{});
                                                } else {
                                                    commands.add((short) gapLength);
                                                }
                                            }
                                            int motorMode = printParams.getInt("MOTOR_MODE", -1);
                                            if (motorMode >= 0 && motorMode <= 255) {
                                                commands.add(Packet.CMD_MOTOR_MODE, (byte) motorMode);
                                            }
                                        }
                                        commands.add(data.getData());
                                        if (!commands.isEmpty()) {
                                            chain = commands;
                                        }
                                    }
                                    this.pendingData = chain;
                                }
                                FixedBuffer.BufferChain data = this.pendingData;
                                if (data != null && !data.isEmpty()) {
                                    this.pendingChunk = this.pendingData.build();
                                    if (this.pendingChunk != null) {
                                        // PRINT_COPIES defaults to 1, and values of 0 or less are
                                        // raised to 1; copyIndex -1 marks copy 1 as not yet
                                        // started.
                                        copies = printParams == null ? 1 : printParams.getInt("PRINT_COPIES", 1);
                                        if (copies <= 0) {
                                            copies = 1;
                                        }
                                        this.copyIndex = -1;
                                        // A status query goes out first. Anything that prevents
                                        // it, such as no request, no commands, no first chunk or a
                                        // write failure, fails the print as Other.
                                        if (queryPrintStatus()) {
                                            this.mainFsm.startTimeout(5000L);
                                            break;
                                        }
                                    }
                                }
                            }
                            failPrint(PrintFailReason.Other, 0);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            failPrint(PrintFailReason.Timeout, 0);
                            return 1;
                        case StateMachine.EVENT_TIMER:
                            // The 5 s timer runs only while the status is 30, 33 or 39. When it
                            // fires, the status still held is checked, and the print fails if that
                            // status is an error.
                            if (!checkPrintError(this.printStatus)) {
                                failPrint(PrintFailReason.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // Statuses 30, 33 and 39 (voltage too low, head too hot, head too cold in
                // checkPrintError's table) are queried again with a fresh 5 s timeout instead of
                // failing at once. Any other error fails the print, and a non-error status moves
                // on to waiting for buffer space.
                byte status = this.printStatus;
                if (status != 30 && status != 33 && status != 39) {
                    if (!checkPrintError(status)) {
                        this.mainFsm.transition(537989632);
                    }
                } else if (!queryPrintStatus()) {
                    failPrint(PrintFailReason.Other, 0);
                } else {
                    this.mainFsm.startTimeout(5000L);
                    if (!this.mainFsm.hasEvent(StateMachine.EVENT_TIMER)) {
                        this.mainFsm.startTimer(5000L);
                    }
                }
                return 1;
            }
            // Writes the job one chunk at a time, each write needing bufferSpace to cover the
            // chunk. With 50000 free and a 4096-byte chunk, 45904 remain for the next check, and a
            // chunk that does not fit sends the machine to wait for space. On the socket path a 0
            // ms timer sends the next chunk at once. With a BLE transport the next chunk waits for
            // message 10485760: a non-zero arg continues and zero fails the print.
            case 537989376:
                if (event != 10485760) {
                    if (event != StateMachine.EVENT_TIMER && event != StateMachine.EVENT_ENTER) {
                        if (event == StateMachine.EVENT_EXIT) {
                            this.mainFsm.stopTimer();
                        }
                        return 0;
                    }
                    FixedBuffer.BufferChunk chunk = this.pendingChunk;
                    // All chunks are written: wait for the printer to finish this copy.
                    if (chunk == null) {
                        this.mainFsm.transition(537993472);
                    } else if (this.bufferSpace >= chunk.size) {
                        int index = this.copyIndex;
                        // First write of a copy flips copyIndex positive and reports StartCopy
                        // with the copy number.
                        if (index < 0) {
                            this.copyIndex = -index;
                            onPrintProgress(currentDevice, this.pendingJob, PrintProgress.StartCopy,
                                    Integer.valueOf(this.copyIndex));
                        }
                        if (!writePackage(this.pendingChunk)) {
                            failPrint(PrintFailReason.Other, 0);
                        } else {
                            int space = this.bufferSpace;
                            FixedBuffer.BufferChunk current = this.pendingChunk;
                            this.bufferSpace = space - current.size;
                            this.pendingChunk = current.next();
                            if (transport == null) {
                                this.mainFsm.startTimer(0L);
                            }
                        }
                    } else {
                        this.mainFsm.transition(537989632);
                    }
                    return 1;
                }
                if (arg != 0) {
                    this.mainFsm.startTimer(0L);
                } else {
                    failPrint(PrintFailReason.Other, 0);
                }
                return 1;
            // Waits until bufferSpace covers the next chunk. The entry case falls through to the
            // check below, so the check runs immediately; printers flagged by isBluetoothUsable
            // count as having 50000 bytes free. Otherwise status queries repeat, first after 100
            // ms and then every 1.3 s, and each completion rechecks. Each completion still short
            // of space restarts the 5 s timeout, so Timeout means no usable reply for 5 s.
            case 537989632:
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            return 0;
                        case StateMachine.EVENT_TIMEOUT:
                            failPrint(PrintFailReason.Timeout, 0);
                            return 1;
                        case StateMachine.EVENT_TIMER:
                            if (!queryPrintStatus()) {
                                failPrint(PrintFailReason.Other, 0);
                            } else {
                                this.mainFsm.startTimer(1300L);
                            }
                            return 1;
                        default:
                            return 0;
                    }
                }
                if (isBluetoothUsable()) {
                    // With the fixed 50000-byte figure, chunks up to that size never wait.
                    this.bufferSpace = 50000;
                }
                if (this.bufferSpace >= this.pendingChunk.size) {
                    this.mainFsm.transition(537989376);
                } else {
                    this.mainFsm.startTimer(100L);
                    this.mainFsm.startTimeout(5000L);
                }
                return 0;
            // Waits for the printer to finish the copy. Entry reports Info and DataEnded and polls
            // the status with a 5 s timeout. Status 1 or 2 stops the timeout, keeps polling every
            // 200 ms and cancels the delayed check. Statuses 30, 33 and 39 keep polling too but
            // schedule one delayed check after 10 s, any other error fails the print, and a
            // non-error status completes the copy.
            case 537993472: {
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            notifyCallback(GeneralProgress.Info, this.pendingJob);
                            onPrintProgress(currentDevice, this.pendingJob, PrintProgress.DataEnded,
                                    Integer.valueOf(this.copyIndex));
                            this.mainFsm.startTimer(100L);
                            this.mainFsm.startTimeout(5000L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            this.mainFsm.cancelEvents();
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            failPrint(PrintFailReason.Timeout, 0);
                            return 1;
                        case StateMachine.EVENT_TIMER:
                            if (!queryPrintStatus()) {
                                failPrint(PrintFailReason.Other, 0);
                            } else {
                                this.mainFsm.startTimer(1300L);
                            }
                            return 1;
                        case StateMachine.EVENT_DELAYED:
                            // After 10 s in status 30, 33 or 39, the job counts as done if this
                            // was the last copy; otherwise the status is handled as an error.
                            if (this.copyIndex >= copies) {
                                notifyCallback(GeneralProgress.Success, this.pendingJob);
                                onPrintProgress(currentDevice, this.pendingJob, PrintProgress.Success,
                                        Integer.valueOf(this.copyIndex));
                                this.mainFsm.transition(536936448);
                            } else if (!checkPrintError(this.printStatus)) {
                                failPrint(PrintFailReason.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                byte status = this.printStatus;
                if (status != 1 && status != 2) {
                    if (status != 30 && status != 33 && status != 39) {
                        if (!checkPrintError(status)) {
                            notifyCallback(GeneralProgress.Success, this.pendingJob);
                            onPrintProgress(currentDevice, this.pendingJob, PrintProgress.Success,
                                    Integer.valueOf(this.copyIndex));
                            // With copies 2 and copyIndex 1, the chunk pointer rewinds to the
                            // first chunk, copyIndex becomes -2, and the buffer-wait state starts
                            // copy 2. At copyIndex 2 the job ends and hands over to a parked print
                            // (code 256) if one exists. The job callback hears Success only after
                            // copy 1, since Success clears it, while onPrintProgress reports every
                            // copy.
                            int index = this.copyIndex;
                            if (index >= copies) {
                                if (flushPending(256, false) > 0) {
                                    this.mainFsm.transition(537920000);
                                } else {
                                    this.mainFsm.transition(536936448);
                                }
                            } else {
                                this.pendingChunk = this.pendingData.first;
                                if (this.pendingChunk == null) {
                                    failPrint(PrintFailReason.Other, 0);
                                } else {
                                    this.copyIndex = -(index + 1);
                                    this.mainFsm.transition(537989632);
                                }
                            }
                        }
                    } else {
                        this.mainFsm.stopTimeout();
                        this.mainFsm.startTimer(200L);
                        if (!this.mainFsm.hasEvent(StateMachine.EVENT_DELAYED)) {
                            this.mainFsm.postEvent(StateMachine.EVENT_DELAYED, 10000L);
                        }
                    }
                } else {
                    this.mainFsm.stopTimeout();
                    this.mainFsm.startTimer(200L);
                    this.mainFsm.cancelEvents();
                }
                return 1;
            }
            // Events shared by the data-send states. Cancel bit 0x800 reports Cancelled and
            // returns to idle. Close or adapter-off report Cancelled and disconnect, and a
            // socket-closed message reports Failed when it is for this device and then goes to
            // reconnect-wait. Entry publishes Working and takes the wake lock; exit reports Failed
            // only to a callback still waiting.
            case 538116096:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        notifyCallback(GeneralProgress.Cancelled, this.pendingData);
                        notifySendDataProgress(this.pendingData, GeneralProgress.Cancelled);
                        this.mainFsm.transition(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            notifyCallback(GeneralProgress.Failed, this.pendingData);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Failed);
                        }
                        this.mainFsm.transition(33554432);
                        return 1;
                    }
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            setState(PrinterState.Working);
                            acquireWakeLock();
                            break;
                        case StateMachine.EVENT_EXIT:
                            notifyCallback(GeneralProgress.Failed, this.pendingData);
                            releaseWakeLock(false);
                            this.pendingData = null;
                            this.pendingChunk = null;
                            break;
                        default:
                            break;
                    }
                } else if ((arg & 0x800) != 0) {
                    notifyCallback(GeneralProgress.Cancelled, this.pendingData);
                    notifySendDataProgress(this.pendingData, GeneralProgress.Cancelled);
                    this.mainFsm.transition(536936448);
                    return 1;
                }
                return 0;
            // Sends the chunk chain of a DataRequest. Entry loads the chain, and nothing to send
            // returns to idle. When every chunk is out, a DataCallback moves on to wait for the
            // printer's reply, and any other callback gets Success at once. A chunk larger than
            // bufferSpace goes to the data buffer-wait state.
            case 538120448:
                if (event != 10485760) {
                    if (event != StateMachine.EVENT_TIMER) {
                        if (event != StateMachine.EVENT_ENTER) {
                            if (event == StateMachine.EVENT_EXIT) {
                                this.mainFsm.stopTimer();
                            }
                        } else {
                            if (obj instanceof DataRequest) {
                                Request request = (DataRequest) obj;
                                callback = request.callback;
                                this.pendingData = (FixedBuffer.BufferChain) request.payload;
                                this.pendingChunk = this.pendingData.first;
                            } else {
                                this.pendingData = null;
                                this.pendingChunk = null;
                            }
                            if (this.pendingChunk == null) {
                                this.mainFsm.transition(536936448);
                            } else {
                                this.mainFsm.startTimer(0L);
                            }
                        }
                        return 0;
                    }
                    FixedBuffer.BufferChunk chunk = this.pendingChunk;
                    if (chunk == null) {
                        notifyCallback(GeneralProgress.Info, this.pendingData);
                        if (callback instanceof IDzPrinter.DataCallback) {
                            this.mainFsm.transition(538120960);
                        } else {
                            notifyCallback(GeneralProgress.Success, this.pendingData);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Success);
                            this.mainFsm.transition(536936448);
                        }
                    } else if (this.bufferSpace >= chunk.size) {
                        FixedBuffer.BufferChain data = this.pendingData;
                        // Start is reported only with the first chunk of the chain.
                        if (chunk == data.first) {
                            notifyCallback(GeneralProgress.Start, data);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Start);
                        }
                        if (!writePackage(this.pendingChunk)) {
                            notifyCallback(GeneralProgress.Failed, this.pendingData);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Failed);
                            this.mainFsm.transition(536936448);
                        } else {
                            this.pendingChunk = this.pendingChunk.next();
                            // Socket writes continue straight away; with a BLE transport the next
                            // chunk waits for message 10485760, whose zero arg fails the send.
                            if (transport == null) {
                                this.mainFsm.startTimer(0L);
                            }
                        }
                    } else {
                        this.mainFsm.transition(538120704);
                    }
                    return 1;
                }
                if (arg != 0) {
                    this.mainFsm.startTimer(0L);
                } else {
                    notifyCallback(GeneralProgress.Failed, this.pendingData);
                    notifySendDataProgress(this.pendingData, GeneralProgress.Failed);
                    this.mainFsm.transition(536936448);
                }
                return 1;
            // Data buffer wait. The entry case falls through to the space check below, and the
            // timer sends a bare CMD_BUFFER query every 1.3 s. Each reply still short of space
            // restarts the 60 s timeout, so Timeout means a minute without a usable reply.
            case 538120704:
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            this.mainFsm.stopTimer();
                            return 0;
                        case StateMachine.EVENT_TIMEOUT:
                            notifyCallback(GeneralProgress.Timeout, this.pendingData);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Timeout);
                            this.mainFsm.transition(536936448);
                            return 1;
                        case StateMachine.EVENT_TIMER: {
                            FixedBuffer buffer = new FixedBuffer();
                            if (!buffer.add(Packet.CMD_BUFFER) || !writePackage(buffer)) {
                                notifyCallback(GeneralProgress.Failed, this.pendingData);
                                notifySendDataProgress(this.pendingData, GeneralProgress.Failed);
                                this.mainFsm.transition(536936448);
                            } else {
                                this.mainFsm.startTimer(1300L);
                            }
                            return 1;
                        }
                        default:
                            return 0;
                    }
                }
                if (isBluetoothUsable()) {
                    this.bufferSpace = 50000;
                }
                if (this.bufferSpace >= this.pendingChunk.size) {
                    this.mainFsm.transition(538120448);
                } else {
                    this.mainFsm.startTimer(100L);
                    this.mainFsm.startTimeout(60000L);
                }
                return 1;
            // Passes the first non-header response within 5 s to the DataCallback's onData, then
            // reports Success and goes idle; CMD_HEADER replies are left unconsumed.
            case 538120960: {
                if (event != 536870912) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            this.mainFsm.startTimeout(5000L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.mainFsm.stopTimeout();
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            notifyCallback(GeneralProgress.Timeout, this.pendingData);
                            notifySendDataProgress(this.pendingData, GeneralProgress.Timeout);
                            this.mainFsm.transition(536936448);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                ResponsePacket response = lastResponse;
                if (response.command != Packet.CMD_HEADER) {
                    ProgressCallback current = callback;
                    if (current instanceof IDzPrinter.DataCallback) {
                        ((IDzPrinter.DataCallback) current).onData(response.payload());
                    }
                    notifyCallback(GeneralProgress.Success, this.pendingData);
                    notifySendDataProgress(this.pendingData, GeneralProgress.Success);
                    this.mainFsm.transition(536936448);
                }
                return 1;
            }
            case 539033600:
                return onRefreshParamsState(event, arg);
            // Writes parameter changes from a ParamsRequest bundle; each key is optional (-1 means
            // absent), and any failing buffer.add reports Failed and returns to idle.
            // GAP_LENGTH_01MM takes precedence over GAP_LENGTH_PX, which is converted with the
            // printer's dpi: 24 px at 203 dpi gives 24*2540/203 = 300 hundredths of a millimetre.
            // CMD_STORE_SETTINGS follows except on series 16, and CMD_BUFFER ends the batch so its
            // reply completes the request. Success then re-reads the parameters in the refresh
            // state.
            case 539099136:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        notifyCallback(GeneralProgress.Cancelled, this.pendingParams);
                        notifySetParamProgress(currentDevice, GeneralProgress.Cancelled);
                        this.mainFsm.transition(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            notifyCallback(GeneralProgress.Failed, this.pendingParams);
                            notifySetParamProgress(currentDevice, GeneralProgress.Failed);
                        }
                        this.mainFsm.transition(33554432);
                        return 1;
                    }
                    if (event == 268435456) {
                        notifyCallback(GeneralProgress.Success, this.pendingParams);
                        notifySetParamProgress(currentDevice, GeneralProgress.Success);
                        this.mainFsm.transition(539033600);
                        return 1;
                    }
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            if (obj instanceof ParamsRequest) {
                                Request request = (ParamsRequest) obj;
                                callback = request.callback;
                                this.pendingParams = (Bundle) request.payload;
                                Bundle bundle = this.pendingParams;
                                FixedBuffer buffer = new FixedBuffer();
                                boolean sent = false;
                                int density = bundle.getInt("PRINT_DENSITY", -1);
                                if (density < 0 || buffer.add(Packet.CMD_DENSITY, (byte) density)) {
                                    int speed = bundle.getInt("PRINT_SPEED", -1);
                                    if (speed < 0 || buffer.add(Packet.CMD_SPEED, (byte) speed)) {
                                        int gapType = bundle.getInt("GAP_TYPE", -1);
                                        if (gapType < 0 || buffer.add(Packet.CMD_GAP_TYPE, (byte) gapType)) {
                                            int gapLength = bundle.getInt("GAP_LENGTH_01MM", -1);
                                            if (gapLength < 0) {
                                                gapLength = bundle.getInt("GAP_LENGTH_PX", -1);
                                                if (gapLength >= 0) {
                                                    gapLength = gapLength * 2540 / params.printDpi;
                                                }
                                            }
                                            boolean gapAdded = true;
                                            if (gapLength >= 0) {
                                                if (gapLength > 16383) {
                                                    int min = Math.min(gapLength, 4194303);
                                                    gapAdded = buffer.add(new byte[]{});
                                                } else {
                                                    gapAdded = buffer.add(Packet.CMD_GAP_LENGTH, (short) gapLength);
                                                }
                                            }
                                            if (gapAdded) {
                                                int motorMode = bundle.getInt("MOTOR_MODE", -1);
                                                if (motorMode < 0 || buffer.add(Packet.CMD_MOTOR_MODE, (byte) motorMode)) {
                                                    int autoPowerOff = bundle.getInt("AUTO_POWEROFF", -1);
                                                    if (autoPowerOff < 0 || buffer.add(Packet.CMD_AUTO_POWER_OFF, (short) autoPowerOff)) {
                                                        int language = bundle.getInt("LANGUAGE", -1);
                                                        if ((language < 0 || buffer.add(Packet.CMD_LANGUAGE, (byte) language))
                                                                && (deviceInfo.series == 16 || buffer.add(Packet.CMD_STORE_SETTINGS))
                                                                && buffer.add(Packet.CMD_BUFFER)) {
                                                            sent = writePackage(buffer);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (sent) {
                                    setState(PrinterState.Working);
                                    acquireWakeLock();
                                    notifyCallback(GeneralProgress.Start, this.pendingParams);
                                    notifySetParamProgress(currentDevice, GeneralProgress.Start);
                                    this.mainFsm.startTimeout(5000L);
                                    break;
                                }
                                notifyCallback(GeneralProgress.Failed, this.pendingParams);
                                notifySetParamProgress(currentDevice, GeneralProgress.Failed);
                            }
                            this.mainFsm.transition(536936448);
                            break;
                        case StateMachine.EVENT_EXIT:
                            notifyCallback(GeneralProgress.Failed, this.pendingParams);
                            releaseWakeLock(false);
                            this.mainFsm.stopTimeout();
                            this.pendingParams = null;
                            break;
                        case StateMachine.EVENT_TIMEOUT:
                            notifyCallback(GeneralProgress.Timeout, this.pendingParams);
                            notifySetParamProgress(currentDevice, GeneralProgress.Timeout);
                            this.mainFsm.transition(536936448);
                            return 1;
                        default:
                            break;
                    }
                } else {
                    // On a cancel, a Request carried by the message gets Cancelled. Bit 0x400
                    // reports the running parameter job as cancelled, and bit 0x800 reports a data
                    // request carried by the message.
                    if (obj instanceof Request) {
                        Request request = (Request) obj;
                        ProgressCallback requestCallback = request.callback;
                        if (requestCallback != null) {
                            requestCallback.onProgress(GeneralProgress.Cancelled, request.payload);
                        }
                    }
                    if ((arg & 0x400) != 0) {
                        notifyCallback(GeneralProgress.Cancelled, this.pendingParams);
                        notifySetParamProgress(currentDevice, GeneralProgress.Cancelled);
                        return 1;
                    }
                    if ((arg & 0x800) != 0 && obj instanceof DataRequest) {
                        notifySendDataProgress((FixedBuffer.BufferChain) ((DataRequest) obj).payload,
                                GeneralProgress.Cancelled);
                        return 1;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Starts an LE scan or classic inquiry and returns whether the adapter accepted it. The
     * classic receiver is registered before startDiscovery, so found and renamed devices are
     * received from the start. Exceptions are printed and reported as false.
     */
    public final boolean startScan(boolean ble) {
        if (ble) {
            try {
                leScanCallback = new LeScanHandler(this);
                if (BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback)) {
                    if (transport != null) {
                        transport.setScanning(true);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                discoveryReceiver = new DiscoveryReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.device.action.FOUND");
                filter.addAction("android.bluetooth.device.action.NAME_CHANGED");
                ResourceFlags.registerReceiver(context, discoveryReceiver, filter);
                if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Records the callback, the transport type and the device with its system name filled in,
     * resets params for that device and begins the pairing step with arg passed through.
     * createConnectRequest only yields SPP or BLE, so requests built there always reach the
     * pairing step.
     */
    public final void startConnect(ConnectRequest request, int arg) {
        AddressType type;
        synchronized (lock) {
            callback = request.callback;
            type = addressType = request.addressType;
            currentDevice = normalizeDevice((PrinterAddress) request.payload, false);
            params = ParamsFactory.create(currentDevice);
        }
        switch (type) {
            case SPP:
            case BLE:
                mainFsm.transition(268500992, arg);
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads printer parameters on request (512) or after they were written. Entry clones params
     * and sends the device-info query alone when the series is non-zero; otherwise it sends the
     * basic query, plus the extended one when the printer reported extended info (255 acts as bits
     * 1 and 2). Completion publishes the new params and goes idle. A failed write, a 5 s timeout
     * or cancel bit 0x200 goes idle without publishing.
     */
    public final int onRefreshParamsState(int event, int arg) {
        if (event != 2) {
            if (event == 268435456) {
                applyNextParams();
                mainFsm.transition(536936448);
                return 1;
            }
            switch (event) {
                case StateMachine.EVENT_ENTER:
                    synchronized (lock) {
                        nextParams = params.clone();
                    }
                    if (deviceInfo.series != 0) {
                        if (!sendQuery(0)) {
                            mainFsm.transition(536936448);
                            return 1;
                        }
                    } else if (!sendQuery(ResponsePacket.hasExtendedInfo() ? 255 : 1)) {
                        mainFsm.transition(536936448);
                        return 1;
                    }
                    setState(PrinterState.Working);
                    acquireWakeLock();
                    mainFsm.startTimeout(5000L);
                    break;
                case StateMachine.EVENT_EXIT:
                    releaseWakeLock(false);
                    mainFsm.stopTimeout();
                    break;
                case StateMachine.EVENT_TIMEOUT:
                    mainFsm.transition(536936448);
                    return 1;
                default:
                    break;
            }
        } else if ((arg & 0x200) != 0) {
            mainFsm.transition(536936448);
            return 1;
        }
        return 0;
    }

    /**
     * Reports the failure to the job callback and the listener, then picks the next state from the
     * triggering event. Close or adapter-off go to disconnected, and a lost socket (9437184) goes
     * to reconnect-wait. Anything else, including 0 for failures found locally, goes back to idle.
     */
    public final void failPrint(PrintFailReason reason, int event) {
        notifyCallback(GeneralProgress.Failed, pendingJob);
        onPrintProgress(currentDevice, pendingJob, PrintProgress.Failed, reason);
        if (event != 8 && event != 3145728) {
            if (event != 9437184) {
                mainFsm.transition(536936448);
                return;
            }
            mainFsm.transition(33554432);
            return;
        }
        mainFsm.transition(16777216);
    }

    /* Maps a printer status byte to a failure; returns false when the status is not an error. */
    public final boolean checkPrintError(byte status) {
        // Statuses up to 11 are not errors. Because the byte is signed, the reset value -1 and any
        // raw value from 0x80 up also count as no error. 12 is reported as Cancelled, 30 to 41 map
        // to the listed reasons, and any other value above 11 maps to Other; for example, 35 fails
        // the print with No_Paper.
        if (status <= 11) {
            return false;
        }
        PrintFailReason reason;
        if (status != 12) {
            switch (status) {
                case 30:
                    reason = PrintFailReason.VolTooLow;
                    break;
                case 31:
                    reason = PrintFailReason.VolTooHigh;
                    break;
                case 32:
                    reason = PrintFailReason.TphNotFound;
                    break;
                case 33:
                    reason = PrintFailReason.TphTooHot;
                    break;
                case 34:
                    reason = PrintFailReason.CoverOpened;
                    break;
                case 35:
                    reason = PrintFailReason.No_Paper;
                    break;
                case 36:
                    reason = PrintFailReason.TphOpened;
                    break;
                case 37:
                    reason = PrintFailReason.No_Ribbon;
                    break;
                case 38:
                    reason = PrintFailReason.Unmatched_Ribbon;
                    break;
                case 39:
                    reason = PrintFailReason.TphTooCold;
                    break;
                case 40:
                    reason = PrintFailReason.Usedup_Ribbon;
                    break;
                case 41:
                    reason = PrintFailReason.Usedup_Ribbon2;
                    break;
                default:
                    reason = PrintFailReason.Other;
                    break;
            }
        } else {
            reason = PrintFailReason.Cancelled;
        }
        if (reason == null) {
            return false;
        }
        failPrint(reason, 0);
        return true;
    }

    /**
     * Resets printStatus to -1 and sends CMD_PRINT_STATUS. For series other than 16, the batch
     * adds status and capability queries between header switches and ends with CMD_BUFFER, whose
     * reply refreshes bufferSpace and posts the completion message. Series 16 completes on the
     * print-status reply itself.
     */
    public final boolean queryPrintStatus() {
        printStatus = -1;
        FixedBuffer buffer = new FixedBuffer();
        if (!buffer.add(Packet.CMD_PRINT_STATUS)) {
            return false;
        }
        if (deviceInfo.series != 16) {
            if (!buffer.add(Packet.CMD_HEADER, (byte) 127)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_PRINTER_STATUS)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_CAPABILITIES, (byte) 0)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_HEADER, (byte) 0)) {
                return false;
            }
            if (!buffer.add(Packet.CMD_BUFFER)) {
                return false;
            }
        }
        return writePackage(buffer);
    }

    /**
     * Matches a PrinterAddress carried by a message against the current device; any other object
     * never matches.
     */
    public final boolean isCurrentDevice(Object obj) {
        if (!(obj instanceof PrinterAddress)) {
            return false;
        }
        return ((PrinterAddress) obj).equals(getCurrentDevice());
    }

    /**
     * Handler of the bond machine, which runs one pairing or discovery at a time. Its idle state
     * (16777216) takes a pairing target (65536) or a discovery request (131072) and sends both
     * through the adapter-enable state (33554432). That state turns Bluetooth on and then enters
     * the state kept in its param: 50331648 pairs, 134217728 discovers, and 33554432 just
     * finishes. Results are GeneralProgress values passed with the transition back to idle and
     * reported by the exit handlers.
     */
    public final int onBondFsmEvent(int fsmState, int event, int arg, Object obj) {
        if (fsmState != 16777216) {
            if (fsmState != 33554432) {
                if (fsmState != 50331648) {
                    if (fsmState != 134217728) {
                        return 0;
                    }
                    GeneralProgress progress;
                    if (event != 2) {
                        if (event == 131072) {
                            return 1;
                        }
                        if (event == 3145728) {
                            progress = GeneralProgress.Cancelled;
                        } else {
                            // Event 1073741824 starts the alternating scan cycle once, 1 ms later;
                            // repeats while the cycle runs change nothing.
                            if (event == 1073741824) {
                                if (this.bondFsm.param == 0) {
                                    this.bondFsm.param = 1;
                                    this.bondFsm.startTimer(1L);
                                }
                                return 1;
                            }
                            switch (event) {
                                case StateMachine.EVENT_ENTER: {
                                    callback = bondCallback;
                                    bondCallback = null;
                                    this.bondFsm.param = 0;
                                    this.bondFsm.startTimer(10L);
                                    return 0;
                                }
                                case StateMachine.EVENT_EXIT:
                                    this.bondFsm.stopTimeout();
                                    this.bondFsm.stopTimer();
                                    callback = null;
                                    stopScan(true);
                                    stopScan(false);
                                    if (obj instanceof GeneralProgress) {
                                        GeneralProgress result = (GeneralProgress) obj;
                                        notifyDiscoveryProgress(result, null);
                                        notifyCallback(result, null);
                                    }
                                    return 0;
                                case StateMachine.EVENT_TIMEOUT:
                                    progress = GeneralProgress.Timeout;
                                    break;
                                case StateMachine.EVENT_TIMER: {
                                    // Alternates LE scans and classic discovery.
                                    long delay;
                                    // After the first scan the cycle runs: stop LE, 50 ms, classic
                                    // inquiry for 5 s, stop it, 50 ms, LE scan for 2 s, and round
                                    // again. Discovery as a whole ends at the 60 s timeout set
                                    // when the first scan started.
                                    switch (this.bondFsm.param) {
                                        case 0:
                                            // (bondFlags & 3) != 1 selects LE for the first scan;
                                            // flags 1 start with classic inquiry instead, and
                                            // failure to start either ends discovery as Failed.
                                            if (startScan((bondFlags & 3) != 1)) {
                                                notifyDiscoveryProgress(GeneralProgress.Start, null);
                                                notifyCallback(GeneralProgress.Start, null);
                                                this.bondFsm.startTimeout(60000L);
                                                return 1;
                                            }
                                            this.bondFsm.transition(16777216, 0, GeneralProgress.Failed);
                                            return 1;
                                        case 1:
                                            stopScan(true);
                                            this.bondFsm.param = 2;
                                            delay = 50L;
                                            break;
                                        case 2:
                                            startScan(false);
                                            this.bondFsm.param = 3;
                                            delay = 5000L;
                                            break;
                                        case 3:
                                            stopScan(false);
                                            this.bondFsm.param = 4;
                                            delay = 50L;
                                            break;
                                        case 4:
                                            startScan(true);
                                            this.bondFsm.param = 1;
                                            delay = 2000L;
                                            break;
                                        default:
                                            return 1;
                                    }
                                    this.bondFsm.startTimer(delay);
                                    return 1;
                                }
                                default:
                                    if ((0xf0000 & event) == event) {
                                        this.bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                                        return 2;
                                    }
                                    return 0;
                            }
                        }
                    } else {
                        // A cancel affects discovery only when its mask has bit 0x20000 or
                        // 0x40000.
                        if ((0x60000 & arg) == 0) {
                            return 0;
                        }
                        progress = GeneralProgress.Cancelled;
                    }
                    this.bondFsm.transition(16777216, 0, progress);
                    return 1;
                }
                // Pairing state. A cancel with bit 0x10000, adapter turning off, or a bond loss
                // for the target ends it as Cancelled or Failed. A repeated pairing request for
                // the same device is absorbed, while one for another device cancels this one and
                // is parked so it runs next. Bonded and pairing-request broadcasts for the target
                // schedule BondedTask and PairingTask 100 ms later.
                if (event == 2) {
                    if ((0x10000 & arg) == 0) {
                        return 0;
                    }
                    this.bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                    return 1;
                }
                if (event == 65536) {
                    if (obj instanceof ConnectTarget) {
                        if (((ConnectTarget) obj).device.equals(connectTarget.device)) {
                            return 1;
                        }
                        this.bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                        return 2;
                    }
                    return 4;
                }
                if (event == 1048576) {
                    return 1;
                }
                if (event == 3145728) {
                    this.bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                    return 1;
                }
                if (event == 4194304) {
                    if (!(obj instanceof BluetoothDevice)) {
                        return 0;
                    }
                    BluetoothDevice device = (BluetoothDevice) obj;
                    if (!connectTarget.device.isSameAddress(device.getAddress())) {
                        return 0;
                    }
                    return 1;
                }
                if (event == 5242880) {
                    if (obj instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) obj;
                        if (connectTarget.device.isSameAddress(device.getAddress())) {
                            postDelayed(new BondedTask(this), 100L);
                            return 1;
                        }
                    }
                    return 0;
                }
                if (event == 6291456) {
                    if (obj instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) obj;
                        if (connectTarget.device.isSameAddress(device.getAddress())) {
                            this.bondFsm.transition(16777216, 0, GeneralProgress.Failed);
                            return 1;
                        }
                    }
                    return 0;
                }
                if (event == 7340032) {
                    if (obj instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) obj;
                        if (connectTarget.device.isSameAddress(device.getAddress())) {
                            postDelayed(new PairingTask(this, device), 100L);
                            return 1;
                        }
                    }
                    return 0;
                }
                switch (event) {
                    case StateMachine.EVENT_ENTER:
                        this.bondFsm.startTimer(10L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        this.bondFsm.stopTimeout();
                        this.bondFsm.stopTimer();
                        // The result goes to the listener and, as message 5242880 carrying the
                        // transition's arg, to the main machine's pairing step, which proceeds
                        // only when that arg is non-zero.
                        if (obj instanceof GeneralProgress) {
                            GeneralProgress progress = (GeneralProgress) obj;
                            notifyBondProgress(connectTarget.device, progress);
                            mainFsm.post(5242880, arg, obj);
                        }
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        this.bondFsm.transition(16777216, 0, GeneralProgress.Timeout);
                        return 1;
                    // Checks the current bond state first. A device already bonding just waits 60
                    // s, and one already bonded finishes at once with Success2 and arg 1.
                    // Otherwise the pin, if any, is set and createBond is called through
                    // reflection; a refusal, or a missing adapter or device, fails the pairing.
                    case StateMachine.EVENT_TIMER: {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter != null) {
                            BluetoothDevice device = BluetoothUtils.getRemoteDevice(defaultAdapter,
                                    connectTarget.device.macAddress);
                            if (device != null) {
                                int bondState = device.getBondState();
                                if (bondState == BluetoothDevice.BOND_BONDING) {
                                    this.bondFsm.startTimeout(60000L);
                                    return 1;
                                }
                                if (bondState == BluetoothDevice.BOND_BONDED) {
                                    this.bondFsm.transition(16777216, 1, GeneralProgress.Success2);
                                    return 1;
                                }
                                if (!TextUtils.isEmpty(connectTarget.pin)) {
                                    BluetoothUtils.setPin(device, connectTarget.pin);
                                }
                                boolean bondStarted;
                                try {
                                    bondStarted = (Boolean) device.getClass().getMethod("createBond").invoke(device);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    bondStarted = false;
                                }
                                if (bondStarted) {
                                    notifyBondProgress(connectTarget.device, GeneralProgress.Start);
                                    this.bondFsm.startTimeout(60000L);
                                    return 1;
                                }
                            }
                        }
                        this.bondFsm.transition(16777216, 0, GeneralProgress.Failed);
                        return 1;
                    }
                    default:
                        if ((0xf0000 & event) == event) {
                            this.bondFsm.transition(16777216, 0, GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 0;
                }
            }
            // Adapter-enable state. Entry keeps the next state from arg, and 10 ms later inquiry
            // is cancelled; if Bluetooth is on, the machine moves on at once. Otherwise it asks
            // the adapter to enable and allows 15 s for the on event (2097152). With next state
            // 33554432 there is nothing to continue, so it finishes with success and arg 1. For
            // other next states, cancels and bond-range events are handed to that state's handler
            // so it reports them.
            StateMachine fsm;
            GeneralProgress progress;
            if (event != 2) {
                if (event == 2097152) {
                    StateMachine bond = this.bondFsm;
                    int next = bond.param;
                    if (33554432 == next) {
                        bond.transition(16777216, 1, GeneralProgress.Success);
                    } else {
                        bond.transition(next);
                    }
                    return 1;
                }
                switch (event) {
                    case StateMachine.EVENT_ENTER: {
                        StateMachine bond = this.bondFsm;
                        bond.param = arg;
                        bond.startTimer(10L);
                        return 0;
                    }
                    case StateMachine.EVENT_EXIT:
                        this.bondFsm.stopTimeout();
                        this.bondFsm.stopTimer();
                        // With next state 33554432 the result goes straight to the main machine as
                        // 5242880, answering the BLE pairing step. Otherwise the next state's exit
                        // handler runs, so pairing or discovery results are reported even though
                        // that state was never entered.
                        if (obj instanceof GeneralProgress) {
                            int next = this.bondFsm.param;
                            if (33554432 == next) {
                                mainFsm.post(5242880, arg, obj);
                                return 0;
                            }
                            onBondFsmEvent(next, StateMachine.EVENT_EXIT, arg, obj);
                        }
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        fsm = this.bondFsm;
                        progress = GeneralProgress.Timeout;
                        break;
                    case StateMachine.EVENT_TIMER: {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter != null) {
                            BluetoothUtils.cancelDiscovery();
                            if (defaultAdapter.isEnabled()) {
                                StateMachine bond = this.bondFsm;
                                int next = bond.param;
                                if (33554432 == next) {
                                    bond.transition(16777216, 1, GeneralProgress.Success2);
                                    return 1;
                                }
                                bond.transition(next);
                                return 1;
                            }
                            if (defaultAdapter.enable()) {
                                this.bondFsm.startTimeout(15000L);
                                return 1;
                            }
                        }
                        this.bondFsm.transition(16777216, 0, GeneralProgress.Failed);
                        return 1;
                    }
                    default:
                        if ((0xf0000 & event) == event) {
                            fsm = this.bondFsm;
                            int next = fsm.param;
                            if (33554432 == next) {
                                progress = GeneralProgress.Cancelled;
                                break;
                            }
                            return onBondFsmEvent(next, event, arg, obj);
                        }
                        return 0;
                }
            } else {
                fsm = this.bondFsm;
                int next = fsm.param;
                if (33554432 != next) {
                    return onBondFsmEvent(next, event, arg, obj);
                }
                progress = GeneralProgress.Cancelled;
            }
            fsm.transition(16777216, 0, progress);
            return 1;
        }
        // Bond idle. Entry clears the target, and 10 ms later one parked bond-range message (mask
        // 983040, which is 0xf0000) is replayed.
        if (event != 65536) {
            if (event != 131072) {
                if (event != StateMachine.EVENT_TIMER) {
                    switch (event) {
                        case StateMachine.EVENT_ENTER:
                            connectTarget = null;
                            this.bondFsm.startTimer(10L);
                            break;
                        case StateMachine.EVENT_EXIT:
                            this.bondFsm.stopTimer();
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
                flushPending(983040, false);
                return 1;
            }
            // For a discovery request, arg becomes bondFlags and obj becomes the discovery
            // callback.
            bondFlags = arg;
            bondCallback = (ProgressCallback) obj;
            this.bondFsm.transition(33554432, 134217728);
            return 1;
        }
        if (obj instanceof ConnectTarget) {
            connectTarget = (ConnectTarget) obj;
            this.bondFsm.transition(33554432, 50331648);
            return 1;
        }
        return 4;
    }

    /**
     * Turns a found device into a discovery entry, or null when it is not recognised as a printer
     * or is LE-only without BLE support. LE devices become BLE, dual-mode devices DUAL, and all
     * other types, including unknown, SPP. An empty name is filled in from the system.
     */
    public static PrinterControl.DiscoveredPrinter createDiscoveryResult(BluetoothDevice device, Integer rssi) {
        if (!BluetoothUtils.isPrinter(device)) {
            return null;
        }
        AddressType type;
        if (device == null) {
            type = null;
        } else {
            int deviceType = device.getType();
            if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                if (deviceType != BluetoothDevice.DEVICE_TYPE_DUAL) {
                    type = AddressType.SPP;
                } else {
                    type = AddressType.DUAL;
                }
            } else {
                type = AddressType.BLE;
            }
        }
        if (type == null) {
            return null;
        }
        if (type == AddressType.BLE && !AppContext.isBleSupported()) {
            return null;
        }
        PrinterAddress address = normalizeDevice(
                new PrinterAddress(device.getName(), BluetoothUtils.getAddress(device), type), false);
        if (address == null) {
            return null;
        }
        return new PrinterControl.DiscoveredPrinter(address, type, rssi);
    }

    /**
     * Looks up an address, using SPP as the type when no current or pending device matches.
     */
    public final PrinterAddress findDevice(String name, String address) {
        return findOrCreateDevice(name, address, AddressType.SPP);
    }

    /**
     * Returns the current or pending PrinterAddress object when the address matches either one, so
     * messages built from it compare equal in isCurrentDevice. Otherwise it builds a new one with
     * the name filled in.
     */
    public final PrinterAddress findOrCreateDevice(String name, String address, AddressType type) {
        synchronized (lock) {
            if (currentDevice != null && currentDevice.isSameAddress(address)) {
                return currentDevice;
            }
            if (pendingTarget != null && pendingTarget.isSameAddress(address)) {
                return pendingTarget;
            }
        }
        return normalizeDevice(new PrinterAddress(name, address, type), false);
    }

    /**
     * Returns the same object unless the name is empty or force is set and the system knows a
     * non-empty name; in that case a copy with that name is returned.
     */
    public static PrinterAddress normalizeDevice(PrinterAddress address, boolean force) {
        if (address == null) {
            return null;
        }
        if (force || TextUtils.isEmpty(address.shownName)) {
            String name = BluetoothUtils.getDeviceName(address.macAddress);
            if (!TextUtils.isEmpty(name)) {
                return new PrinterAddress(name, address.macAddress, address.addressType);
            }
        }
        return address;
    }

    /**
     * Parses one printer reply into nextParams or the print-status fields, then posts it as
     * message 536870912 so waiting states can inspect it. Only the CMD_BUFFER reply returns
     * without that post. Long device-info replies, and print-status replies on series 16, post the
     * completion message 268435456 as well.
     */
    public final void onResponse(ResponsePacket response) {
        ResponsePacket.Reader reader = response.reader();
        switch (response.command) {
            case Packet.CMD_HEADER:
                if (reader.readByte() == Packet.HEADER_DEFAULT) {
                    ResponsePacket.resetHeader();
                    if (LOG.debug()) {
                        Logger logger = LOG;
                        String message = "This printer supported command package start char is "
                                + HexUtil.toHex(ResponsePacket.headByte1 & 0xff, true, CommonUtils.HexFormat.WithOx);
                        logger.debug();
                    }
                }
                break;
            case Packet.CMD_PRINTER_STATUS:
                nextParams.printerStatus = reader.readByte() & 0xff;
                break;
            case Packet.CMD_CAPABILITIES: {
                nextParams.capabilities = reader.readInt();
                // Without a second word the feature mask is derived: capabilities 0x35 gives 0x30
                // | 1 = 0x31.
                if (reader.remaining() >= 4) {
                    nextParams.supportedFeatures = reader.readInt();
                    break;
                }
                PrinterParams p = nextParams;
                p.supportedFeatures = p.capabilities & 0x30 | 1;
                break;
            }
            case Packet.CMD_GAP_TYPE:
                nextParams.gapType = reader.readByte() & 0xff;
                break;
            case Packet.CMD_DENSITY:
                nextParams.printDensity = reader.readByte() & 0xff;
                break;
            case Packet.CMD_SPEED:
                nextParams.printSpeed = reader.readByte() & 0xff;
                break;
            case Packet.CMD_GAP_LENGTH:
                nextParams.gapLength = reader.readWord();
                break;
            case Packet.CMD_MOTOR_MODE:
                nextParams.motorMode = reader.readByte() & 0xff;
                break;
            case Packet.CMD_AUTO_POWER_OFF:
                nextParams.autoPowerOff = reader.readWord();
                break;
            case Packet.CMD_LANGUAGE:
                nextParams.language = reader.readByte() & 0xff;
                break;
            case Packet.CMD_MODEL_TEXT:
                nextParams.setModelInfo(reader.readText());
                break;
            case Packet.CMD_VENDOR_TEXT:
                nextParams.setVendorInfo(reader.readText());
                break;
            case Packet.CMD_FIRMWARE_TEXT:
                nextParams.setFirmwareInfo(reader.readText());
                break;
            case Packet.CMD_PRINT_STATUS: {
                printStatus = reader.readByte();
                if (deviceInfo.series != 16) {
                    break;
                }
                // Series 16 status queries carry no trailing CMD_BUFFER, so the status reply
                // itself completes them.
                postMessage(268435456);
                break;
            }
            case Packet.CMD_PRINT_DPI:
                nextParams.printDpi = reader.readShort();
                deviceInfo.dpi = nextParams.printDpi;
                break;
            case Packet.CMD_PRINT_WIDTH:
                nextParams.printWidth = reader.readShort();
                break;
            case Packet.CMD_SERIAL_NUMBER:
                nextParams.serialNumber = reader.readString();
                break;
            case Packet.CMD_BUFFER: {
                // Free space in the printer's receive buffer.
                bufferSpace = (reader.readWord() & 0xffff) * Packet.BUFFER_UNIT;
                if (LOG.error() && (response.length() >= 2 && response.data[1] != 0
                        || response.length() >= 3 && response.data[2] != 0)) {
                    Logger logger = LOG;
                    StringBuilder builder = new StringBuilder("CMD_BUFFER_SIZE with ERROR: ");
                    byte[] data = response.data;
                    builder.append(data == null ? null
                            : CommonUtils.toHexString(data, 0, data.length, CommonUtils.HexFormat.WithOx))
                            .toString();
                    logger.error();
                }
                // CMD_BUFFER ends every query batch, so its reply is posted as the completion
                // message 268435456 rather than as a response packet.
                postMessage(268435456);
                return;
            }
            case Packet.CMD_DEVICE_INFO:
                // Replies of 10 bytes or fewer carry only the device type and do not complete the
                // query.
                if (response.length() > 10) {
                    try {
                        nextParams.deviceType = reader.readByte() & 0xff;
                        reader.readWord();
                        int infoVersion = reader.readByte() & 0xff;
                        // Version 2 and later replies carry 32-bit device flags and two extra
                        // limits. Older ones use 16-bit flags and leave max speed and gap type at
                        // 0.
                        if (infoVersion >= 2) {
                            nextParams.deviceFlags = reader.readInt();
                        } else {
                            nextParams.deviceFlags = reader.readShort();
                        }
                        String charset;
                        if ((nextParams.deviceFlags & 2) != 0) {
                            charset = "";
                        } else {
                            charset = "UTF-8";
                        }
                        // The protocol is the top 16 bits and the series is the next byte,
                        // sign-extended: 0x00030100 gives protocol 3 and series 1.
                        int protocolInfo = reader.readInt();
                        deviceInfo.protocol = (short) (protocolInfo >>> 16);
                        deviceInfo.series = (short) (byte) (protocolInfo >>> 8);
                        nextParams.serialNumber = reader.readString(charset);
                        nextParams.deviceName = reader.readString(charset);
                        nextParams.addressTypeCode = reader.readByte();
                        PrinterParams p = nextParams;
                        byte[] mac;
                        // The 6-byte address is copied straight from the packet buffer when enough
                        // bytes remain; otherwise deviceAddress becomes null.
                        if (6 > reader.remaining()) {
                            mac = null;
                        } else {
                            mac = new byte[6];
                            for (int index = 0; index < 6; index++) {
                                mac[index] = reader.packet.data[reader.offset + index];
                            }
                            reader.offset += 6;
                        }
                        p.deviceAddress = mac != null && mac.length >= 6
                                ? StringUtil.formatMac(mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]) : null;
                        nextParams.printDpi = reader.readShort() & 0xffff;
                        deviceInfo.dpi = nextParams.printDpi;
                        nextParams.printWidth = reader.readShort() & 0xffff;
                        // The version byte is rendered in hex with a dot after the first digit, so
                        // a hex string "24" becomes "2.4".
                        String version = HexUtil.toHex(reader.readByte(), true);
                        nextParams.softwareVersion = version.substring(0, 1) + "." + version.substring(1);
                        nextParams.hardwareVersion = reader.readString(charset);
                        nextParams.maxPrintDensity = reader.readByte() & 0xff;
                        if (infoVersion >= 2) {
                            nextParams.maxPrintSpeed = reader.readByte() & 0xff;
                            nextParams.maxGapType = reader.readByte() & 0xff;
                        } else {
                            nextParams.maxPrintSpeed = 0;
                            nextParams.maxGapType = 0;
                        }
                        // Bit 0x400 is always set, and device flag bit 1 adds 0x100. Any set flag
                        // bits within 0xf0 are copied into the features and also set capability
                        // bit 0x10.
                        nextParams.supportedFeatures = ((nextParams.deviceFlags & 1) != 0 ? 256 : 0) | 0x400;
                        if ((nextParams.deviceFlags & 0xf0) != 0) {
                            nextParams.supportedFeatures |= nextParams.deviceFlags & 0xf0;
                            nextParams.capabilities |= 0x10;
                        }
                        // A dpi below 96, a width below 16 dots, or any parse exception sets
                        // protocol 0, which makes the device-info state disconnect.
                        if (nextParams.printDpi < 96 || nextParams.printWidth < 16) {
                            deviceInfo.protocol = 0;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        deviceInfo.protocol = 0;
                    }
                    postMessage(268435456);
                    break;
                }
                nextParams.deviceType = reader.readByte() & 0xff;
                break;
            case Packet.CMD_DEVICE_NAME: {
                byte stage = queryStage;
                if (stage != 1) {
                    if (stage != 2) {
                        if (stage != 3) {
                            break;
                        }
                        nextParams.manufactureInfo = reader.readString();
                        PrinterParams p = nextParams;
                        p.manufactureInfo = StringUtil.clean(p.manufactureInfo);
                        queryStage++;
                        break;
                    }
                    nextParams.systemInfo = reader.readString();
                    PrinterParams p = nextParams;
                    p.systemInfo = StringUtil.clean(p.systemInfo);
                    queryStage++;
                    break;
                }
                nextParams.deviceName = reader.readString();
                queryStage++;
                break;
            }
            case Packet.CMD_SOFTWARE_VERSION: {
                String version = HexUtil.toHex(reader.readByte(), true);
                nextParams.softwareVersion = version.substring(0, 1) + "." + version.substring(1);
                break;
            }
            case Packet.CMD_HARDWARE_VERSION:
                nextParams.hardwareVersion = reader.readString();
                break;
            case Packet.CMD_ADDRESSES: {
                // Entries of 7 bytes: address type code followed by a 6-byte MAC.
                byte[] data = response.data;
                if (data.length <= 1) {
                    break;
                }
                nextParams.addressTypeCode = 0;
                // Entries are whole 7-byte groups: a 15-byte reply yields 2 entries and its last
                // byte is not read. Only the first entry with a non-zero type and an address is
                // used, and its type code is corrected to what the device name implies.
                int count = data.length / 7;
                for (int index = 0; index < count; index++) {
                    byte[] bytes = response.data;
                    int offset = index * 7;
                    int typeCode = bytes[offset] & 0xff;
                    int macOffset = offset + 1;
                    String address;
                    if (macOffset >= 0 && macOffset + 6 <= bytes.length) {
                        address = StringUtil.formatMac(bytes[macOffset], bytes[macOffset + 1], bytes[macOffset + 2],
                                bytes[macOffset + 3], bytes[macOffset + 4], bytes[macOffset + 5]);
                    } else {
                        address = null;
                    }
                    if (typeCode != 0 && !(TextUtils.isEmpty(address) || address.equalsIgnoreCase(""))) {
                        BluetoothUtils.DeviceType deviceType = BluetoothUtils.detectType(nextParams.deviceName, true, null);
                        if (deviceType != BluetoothUtils.DeviceType.None) {
                            AddressType type = AddressTypes.Mapper.fromCode(typeCode);
                            switch (deviceType) {
                                case LSPP:
                                case SPP: {
                                    AddressType expected = AddressType.SPP;
                                    if (type != expected) {
                                        typeCode = AddressTypes.Mapper.toCode(expected);
                                    }
                                    break;
                                }
                                case BLE: {
                                    AddressType expected = AddressType.BLE;
                                    if (type != expected) {
                                        typeCode = AddressTypes.Mapper.toCode(expected);
                                    }
                                    break;
                                }
                                case Dual: {
                                    AddressType expected = AddressType.DUAL;
                                    if (type != expected) {
                                        typeCode = AddressTypes.Mapper.toCode(expected);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        PrinterParams p = nextParams;
                        p.addressTypeCode = typeCode;
                        // A dual-mode printer reached over BLE gets the BLE prefix written over
                        // the start of its reported address.
                        if (deviceType == BluetoothUtils.DeviceType.Dual && transport != null) {
                            p.deviceAddress = dualBlePrefix + address.substring(dualBlePrefix.length());
                            break;
                        }
                        nextParams.deviceAddress = address;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        postMessage(536870912, response);
    }

    /**
     * Writes the whole buffer to the BLE transport when one exists, otherwise to the socket stream
     * with an explicit flush. A false return or an IOException makes the calling state fail its
     * step.
     */
    public final boolean writePackage(FixedBuffer buffer) {
        try {
            if (LOG.debug()) {
                Logger logger = LOG;
                String message = "DzPrinter.writePackage start writeSize:" + buffer.size;
                logger.debug();
            }
            if (transport != null) {
                if (!transport.write(buffer.data, 0, buffer.size)) {
                    return false;
                }
            } else {
                outputStream.write(buffer.data, 0, buffer.size);
                outputStream.flush();
            }
            if (LOG.debug()) {
                LOG.debug();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets an input pump check that it is still the active one; closeSocket clears inputPump, so a
     * pump left from a closed socket gets false.
     */
    public final boolean isCurrentReader(InputPump pump) {
        boolean current;
        synchronized (lock) {
            current = pump == inputPump;
        }
        return current;
    }

    /**
     * Open means open stored a context and the worker thread created its handler; cleanup clears
     * the context again.
     */
    @Override
    public final boolean isOpen() {
        boolean open;
        synchronized (lock) {
            open = context != null && workerHandler != null;
        }
        return open;
    }

    /**
     * With releaseNow the lock is released at once. Otherwise release is scheduled 15 s later,
     * replacing any earlier schedule, so a job started within that window takes over the lock
     * through acquireWakeLock.
     */
    public final void releaseWakeLock(boolean releaseNow) {
        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLockReleaser != null) {
                    removeCallbacks(wakeLockReleaser);
                }
                if (releaseNow) {
                    wakeLock.release();
                    wakeLock = null;
                    wakeLockReleaser = null;
                } else {
                    if (wakeLockReleaser == null) {
                        wakeLockReleaser = new WakeLockReleaser(this);
                    }
                    postDelayed(wakeLockReleaser, 15000L);
                }
            }
        }
    }

    /**
     * Start and Info keep the callback; any other progress is the final report and clears it. Exit
     * handlers can therefore send Failed unconditionally, because it only reaches a callback that
     * never got its final report.
     */
    public final void notifyCallback(GeneralProgress progress, Object obj) {
        ProgressCallback current = callback;
        if (current != null) {
            current.onProgress(progress, obj);
            switch (progress) {
                case Start:
                case Info:
                    break;
                default:
                    callback = null;
                    break;
            }
        }
    }

    /**
     * Publishes a state and notifies when it changes. Connected2 is stored as Connected but always
     * notifies, passing Connected2 to the listener, even when already connected. When the listener
     * is not a DeviceEvents and the old and new states share a group, nothing is notified, and
     * stateLock waiters then rely on their 100 ms poll.
     */
    public final void setState(PrinterState newState) {
        PrinterAddress device;
        synchronized (lock) {
            PrinterState oldState = state;
            if (newState == PrinterState.Connected2) {
                state = PrinterState.Connected;
                device = currentDevice;
            } else if (state != newState) {
                state = newState;
                device = currentDevice;
            } else {
                device = null;
            }
            if (!(listener instanceof DeviceEvents) && oldState.group() == newState.group()) {
                return;
            }
        }
        if (device != null) {
            onStateChange(device, newState);
        }
    }

    /**
     * Replays parked messages whose code shares a bit with mask and returns how many were sent.
     * With all false, only the oldest match is sent, so the count is 0 or 1. With all true, every
     * match is sent, walking from the newest so removals do not shift entries still to visit,
     * which also sends them newest first. The list is dropped once it empties.
     */
    public final int flushPending(int mask, boolean all) {
        ArrayList<Message> list = pendingMessages;
        int count = 0;
        if (list == null) {
            return 0;
        }
        if (!all) {
            Iterator<Message> iterator = list.iterator();
            while (iterator.hasNext()) {
                Message message = iterator.next();
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(message);
                    sendMessage(message);
                    count = 1;
                    break;
                }
            }
        } else {
            for (int index = list.size() - 1; index >= 0; index--) {
                Message message = pendingMessages.get(index);
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(index);
                    sendMessage(message);
                    count++;
                }
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
        return count;
    }

    /**
     * Same walk as the all mode of flushPending, but each match is reported through cancelMessage
     * instead of being replayed.
     */
    public final void cancelPending(int mask, GeneralProgress progress) {
        ArrayList<Message> list = pendingMessages;
        if (list == null) {
            return;
        }
        for (int index = list.size() - 1; index >= 0; index--) {
            Message message = pendingMessages.get(index);
            if ((message.what & mask) != 0) {
                pendingMessages.remove(index);
                cancelMessage(message, progress);
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
    }

    public static int getDefaultMode() {
        return 0;
    }

    /**
     * Payload and callback of a queued operation; state handlers and cancelMessage report progress
     * to the callback together with the payload.
     */
    public static class Request {
        public final Object payload;
        public final ProgressCallback callback;

        public Request(Object payload, ProgressCallback callback) {
            this.payload = payload;
            this.callback = callback;
        }
    }

    public static final class DataRequest extends Request {
        protected DataRequest() {
            super(null, null);
        }
    }

    public static final class ParamsRequest extends Request {
        protected ParamsRequest() {
            super(null, null);
        }
    }

    /**
     * Pairing target: the address as an SPP PrinterAddress, plus the pin. An empty pin is replaced
     * by the pin code parseDeviceInfo derives from the target's shown name.
     */
    public final class ConnectTarget {
        public final PrinterAddress device;
        public final String pin;

        public ConnectTarget(String address, String pin) {
            PrinterAddress target = new PrinterAddress(null, address, AddressType.SPP);
            if (TextUtils.isEmpty(pin)) {
                BluetoothUtils.DeviceInfo info = new BluetoothUtils.DeviceInfo();
                BluetoothUtils.parseDeviceInfo(target.shownName, info);
                pin = info.pinCode;
            }
            this.device = target;
            this.pin = pin;
        }
    }

    /**
     * Print request; bundle holds print options such as PRINT_COPIES, PRINT_DENSITY and
     * GAP_LENGTH_01MM.
     */
    public static final class BitmapRequest extends Request {
        public final Bundle bundle;

        public BitmapRequest(Bitmap bitmap, Bundle bundle, ProgressCallback callback) {
            super(bitmap, callback);
            this.bundle = bundle;
        }
    }

    /**
     * Connect request whose payload is the target address. addressType is the transport chosen by
     * createConnectRequest, which for dual-mode printers can differ from the address's own type.
     */
    public static final class ConnectRequest extends Request {
        public final AddressType addressType;

        public ConnectRequest(AddressType addressType, PrinterAddress address, ProgressCallback callback) {
            super(address, callback);
            this.addressType = addressType;
        }
    }
}
