/*
 * Runs Bluetooth stream printers through LpApiModule, as the host page calls it, and through
 * PrinterManager directly, against SimulatedBluetooth. setUp resets the simulated radio and builds
 * a module on a fresh activity. Each test registers RemotePrinters whose StreamPrinterSimulator
 * takes JSON options such as type, battery, busy or silent. Page answers are gathered by collect
 * into lists, and SDK callbacks into Events. tearDown resets PrinterManager's static heartbeat,
 * delegate, type and connected flag and re-enables HeartbeatController, because that state is
 * static and would otherwise carry into the next test. await idles the main looper between polls
 * so that broadcasts and posted callbacks get delivered.
 */
package io.aldemex.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.HeartbeatController;
import com.melbebex.www.jcprintersdk.PrinterManager;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.aldemex.uniplugin.lp.PrintFactory;
import io.aldemex.uniplugin.lp.abs.ABle;
import io.aldemex.uniplugin.lp.abs.LpUtilListener;
import io.aldemex.uniplugin.stubs.bluetooth.RemotePrinter;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.StreamPrinterSimulator;
import io.aldemex.uniplugin.stubs.bluetooth.TextCommandPrinterSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Stream printers over Bluetooth — scan, pair, connect, connection state, disconnect and
 * reconnect on resume, heartbeat — through LpApiModule as the host runs it, and PrinterManager.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamConnectTest {
    /**
     * MAC is the printer most tests connect to; MAC2 serves as a second printer or as an unrelated
     * device.
     */
    private static final String MAC = "00:11:22:33:44:01";
    private static final String MAC2 = "00:11:22:33:44:02";

    private Activity activity;
    private LpApiModule module;
    /**
     * Every payload the module passes to connectDevice's callback, in order, e.g. {isConnect:true}
     * then {isConnect:false}.
     */
    private final List<Object> connectPayloads = new ArrayList<>();
    private final Events events = new Events();

    @Before
    public void setUp() {
        // Drops printers and radio state left by earlier tests, so each test sees only the devices
        // it adds.
        SimulatedBluetooth.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = module(activity);
    }

    @After
    public void tearDown() {
        // Clearing keepAlive lets the heartbeat thread of a connected test end instead of running
        // into later tests.
        if (PrinterManager.heartbeatRunnable != null) {
            PrinterManager.heartbeatRunnable.keepAlive = false;
            PrinterManager.heartbeatRunnable = null;
        }
        if (PrinterManager.protocolDelegate != null) {
            PrinterManager.protocolDelegate.close();
        }
        PrinterManager.printerType = -1;
        PrinterManager.connected = false;
        // One test disables the controller; this restores it for the tests that follow.
        HeartbeatController.getInstance().enabled = true;
    }

    @Test
    public void scanReportsNamedPrintersOnceAndAsksForBluetoothWhenOff() {
        // Four devices: two named printers, an unnamed printer and a named headset; only the two
        // named printers may be reported.
        RemotePrinter first = printer("LP-3", MAC, true, "{}");
        printer("LP-2", MAC2, false, "{}");
        SimulatedBluetooth.addPrinter(null, "00:11:22:33:44:03", false, SimulatedBluetooth.PRINTER_CLASS, sim("{}"));
        SimulatedBluetooth.addPrinter("Headset", "00:11:22:33:44:04", false, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, sim("{}"));
        List<Object> found = new ArrayList<>();
        // The scan first checks permissions in the background, so results arrive later and are
        // awaited.
        module.scanDevice(collect(found));
        // the permission check runs in the background before discovery starts
        assertTrue(await(() -> found.size() >= 2, 3000));
        // the system repeats a result within the same scan
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, first.device()));
        // Resending ACTION_FOUND for LP-3 must not add a third result, so a device is reported
        // once per scan.
        idle();
        // Each result carries the name, the rssi and the address, in discovery order.
        assertEquals(Arrays.asList(JSONObject.parseObject("{name:'LP-3',rssi:50,address:'" + MAC + "'}"),
                JSONObject.parseObject("{name:'LP-2',rssi:50,address:'" + MAC2 + "'}")), found);

        // With Bluetooth off, a new scan shows one toast asking to turn Bluetooth on and reports
        // no devices.
        SimulatedBluetooth.setEnabled(false);
        idle();
        found.clear();
        ShadowToast.reset();
        module.scanDevice(collect(found));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请开启蓝牙", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), found);
    }

    @Test
    public void connectsABondedType3PrinterAndReportsTheLinkGoingDown() {
        RemotePrinter printer = printer("LP-3", MAC, true, "{type:3}");
        // Before any connect, the module reports not connected.
        assertFalse(module.isConnected(new JSONObject(), null));
        module.connectDevice(address(MAC), collect(connectPayloads));
        // A bonded printer connects at once, with a success toast; the isConnect payload only
        // arrives once the looper idles.
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(Collections.singletonList(isConnect(true)), connectPayloads);
        assertTrue(module.isConnected(new JSONObject(), null));
        assertTrue(printer.isConnected());
        assertEquals(3, PrinterManager.printerType);

        // another device's link is not the printer's
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC2);
        // ACL disconnect and connect broadcasts for a different device must not change the
        // printer's reported state.
        for (String action : new String[]{BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDevice.ACTION_ACL_CONNECTED}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        }
        idle();
        assertEquals(Collections.singletonList(isConnect(true)), connectPayloads);

        // Powering the printer off ends its link, and the module reports {isConnect:false} exactly
        // once.
        printer.setPowered(false);
        idle();
        assertEquals(Arrays.asList(isConnect(true), isConnect(false)), connectPayloads);
    }

    @Test
    public void pairsAnUnbondedPrinterThenOpensIt() {
        // An unbonded printer gets a pairing toast first; the link opens only after the looper
        // runs the bonding, which then reports connected.
        RemotePrinter printer = printer("LP-3", MAC, false, "{type:3}");
        module.connectDevice(address(MAC), collect(connectPayloads));
        assertEquals("开始配对", ShadowToast.getTextOfLatestToast());
        assertFalse(printer.isConnected());
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());
        assertEquals(Collections.singletonList(isConnect(true)), connectPayloads);
        assertTrue(module.isConnected(new JSONObject(), null));
    }

    @Test
    public void printFactoryHandsAPrinterTypeToJCUtils() {
        RemotePrinter printer = printer("LP-3", MAC, true, "{type:3}");
        PrintFactory factory = new PrintFactory();
        factory.initPlugin(activity, ABle.TYPE_B3S, ABle.DEFAULT_QUALITY, ABle.DEFAULT_SPEED);
        // A proxy listener that returns null for every call; the test checks only the connection.
        factory.setLpUtilListener((LpUtilListener) Proxy.newProxyInstance(LpUtilListener.class.getClassLoader(),
                new Class<?>[]{LpUtilListener.class}, (proxy, method, args) -> null));
        factory.connectAddress(activity, MAC);
        idle();
        assertTrue(printer.isConnected() && factory.isPrinterConnected(activity));
    }

    @Test
    public void connectFailuresReportDisconnectAndReleaseTheLink() {
        PrinterManager pm = new PrinterManager(events);
        // Each option fails the connect in its own way: silent gives no reply (-1), type 7 gives
        // -1, busy gives -3.
        String[] options = {"{silent:true}", "{type:7}", "{busy:true}"};
        int[] results = {-1, -1, -3};
        for (int i = 0; i < options.length; i++) {
            // A new address per case, e.g. 00:11:22:33:44:10, so every case has a printer of its
            // own.
            String mac = "00:11:22:33:44:1" + i;
            RemotePrinter printer = printer("P" + i, mac, true, options[i]);
            events.clear();
            assertEquals(options[i], results[i], pm.connect(RuntimeEnvironment.getApplication(), mac, 0));
            // Every failure reports exactly one disconnect, with the printer's link closed and
            // connected left false.
            assertEquals(options[i], Collections.singletonList("disconnect"), events.copy());
            assertFalse(printer.isConnected());
            assertFalse(PrinterManager.connected);
        }
    }

    @Test
    public void checkPrinterConnectionProbesTheLink() {
        PrinterManager pm = new PrinterManager(events);
        StreamPrinterSimulator sim = sim("{type:1}");
        RemotePrinter printer = SimulatedBluetooth.addPrinter("LP-1", MAC, true, SimulatedBluetooth.PRINTER_CLASS, sim);
        // With no connection the check gives -1; once connected, 0; a busy printer, -3; a
        // powered-off one, -1 again.
        assertEquals(-1, pm.checkPrinterConnection());
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        assertEquals(0, pm.checkPrinterConnection());
        sim.set(JSONObject.parseObject("{busy:true}"));
        assertEquals(-3, pm.checkPrinterConnection());
        printer.setPowered(false);
        assertEquals(-1, pm.checkPrinterConnection());
    }

    @Test
    public void destroySavesThePrinterAndResumeReopensIt() {
        RemotePrinter printer = printer("LP-3", MAC, true, "{type:3}");
        module.connectDevice(address(MAC), collect(connectPayloads));
        // Destroying the activity closes the link and stores the printer's address under
        // LastPrinterMac in the preferences named after the app.
        module.onActivityDestroy();
        idle();
        assertFalse(printer.isConnected());
        assertEquals(MAC, activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString("LastPrinterMac", null));

        // A module on a new activity starts out not connected and reopens the stored printer on
        // resume.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        LpApiModule page = module(next);
        assertFalse(page.isConnected(new JSONObject(), null));
        page.onActivityResume();
        idle();
        assertTrue(printer.isConnected());
        assertTrue(page.isConnected(new JSONObject(), null));
    }

    @Test
    public void eachStreamTypeConnectsAndTypes2To4RunTheHeartbeat() {
        PrinterManager pm = new PrinterManager(events);
        for (int type : new int[]{1, 2, 3, 4, 6}) {
            // The address ends in the type, e.g. 00:11:22:33:44:23 for type 3, and the battery is
            // 40 plus the type.
            String mac = "00:11:22:33:44:2" + type;
            printer("P" + type, mac, true, "{type:" + type + ",battery:" + (40 + type) + "}");
            events.clear();
            assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), mac, 0));
            assertEquals(type, PrinterManager.printerType);
            // Only types 2 to 4 start a heartbeat, and its first report is the printer's battery,
            // e.g. power:43 for type 3.
            boolean beats = type >= 2 && type <= 4;
            assertEquals("type " + type, beats, PrinterManager.heartbeatRunnable != null);
            if (beats) {
                assertTrue("type " + type, await(() -> events.has("power:" + (40 + type)), 2000));
            }
        }
    }

    @Test
    public void aNewHeartbeatReplacesTheOneOfADeadLinkAndDisconnectStopsIt() {
        PrinterManager pm = new PrinterManager(events);
        RemotePrinter printerA = printer("LP-A", MAC, true, "{type:3}");
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        assertTrue(await(() -> events.has("power:80"), 2000));

        // a new heartbeat replaces the one of a link that died unnoticed
        HeartbeatController.getInstance().enabled = false;
        printerA.setPowered(false);
        printer("LP-B", MAC2, true, "{type:2,battery:60}");
        // Connecting printer B must yield B's battery report and no heartLost within 1.5 s, while
        // connected stays true.
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC2, 0));
        assertTrue(await(() -> events.has("power:60"), 2000));
        assertFalse(await(() -> events.has("heartLost"), 1500));
        assertTrue(PrinterManager.connected);

        // After disconnect no heartLost may follow either.
        pm.disconnect();
        assertFalse(await(() -> events.has("heartLost"), 1500));
    }

    @Test
    public void aTextPrinterConnectReleasesTheStreamPrinterBeforeIt() {
        PrinterManager pm = new PrinterManager(events);
        RemotePrinter stream = printer("LP-3", MAC, true, "{type:3}");
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        assertTrue(await(() -> events.has("power:80"), 2000));
        // A printer named RF-BHS-01 answers through TextCommandPrinterSimulator instead of the
        // stream protocol.
        SimulatedBluetooth.addPrinter("RF-BHS-01", MAC2, true, SimulatedBluetooth.PRINTER_CLASS,
                new TextCommandPrinterSimulator(new JSONObject()));
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC2, 0));
        // Connecting it closes the stream printer's link.
        assertFalse(stream.isConnected());
        // the stream printer's heartbeat ended with its link and does not report the new one lost
        assertFalse(await(() -> events.has("heartLost"), 1500));
        assertTrue(PrinterManager.connected);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static LpApiModule module(Activity activity) {
        LpApiModule module = new LpApiModule();
        module.setWXSDKInstance(new WXSDKInstance(activity));
        return module;
    }

    private static StreamPrinterSimulator sim(String options) {
        return new StreamPrinterSimulator(JSONObject.parseObject(options));
    }

    /**
     * The name is added to the options so the simulator knows it; every printer here uses the
     * printer device class.
     */
    private static RemotePrinter printer(String name, String mac, boolean bonded, String options) {
        JSONObject json = JSONObject.parseObject(options);
        json.put("name", name);
        return SimulatedBluetooth.addPrinter(name, mac, bonded, SimulatedBluetooth.PRINTER_CLASS, new StreamPrinterSimulator(json));
    }

    /**
     * The argument form connectDevice reads the address from.
     */
    private static JSONObject address(String mac) {
        JSONObject json = new JSONObject();
        json.put("address", mac);
        return json;
    }

    /**
     * The payload form the module reports connection state in, for comparison with
     * connectPayloads.
     */
    private static JSONObject isConnect(boolean connected) {
        JSONObject json = new JSONObject();
        json.put("isConnect", connected);
        return json;
    }

    /**
     * Both invoke and invokeAndKeepAlive append, so one-off answers and repeated scan results land
     * in the same list.
     */
    private static JSCallback collect(final List<Object> into) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                into.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                into.add(data);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time is up; the condition's last value. */
    private static boolean await(BooleanSupplier condition, long ms) {
        // On timeout or interrupt the condition is checked once more, so a change in the last
        // moment still counts.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
    }

    /** The SDK's connection events, in order. */
    private static final class Events implements Callback {
        /**
         * Guarded by the synchronized methods because SDK threads add entries while the test
         * thread reads them.
         */
        private final List<String> log = new ArrayList<>();

        synchronized void clear() {
            log.clear();
        }

        /**
         * A snapshot, so comparing it is not disturbed by events arriving later.
         */
        synchronized List<String> copy() {
            return new ArrayList<>(log);
        }

        synchronized boolean has(String event) {
            return log.contains(event);
        }

        private synchronized void add(String event) {
            log.add(event);
        }

        @Override
        public void onConnectSuccess(String address, int connectionType) {
            add("connected");
        }

        @Override
        public void onDisConnect() {
            add("disconnect");
        }

        @Override
        public void onHeartDisConnect() {
            add("heartLost");
        }

        @Override
        public void onPrinterIsFree(int isFree) {
            add("free:" + isFree);
        }

        @Override
        public void onCoverStatus(int coverStatus) {
            add("cover:" + coverStatus);
        }

        @Override
        public void onElectricityChange(int powerLevel) {
            add("power:" + powerLevel);
        }

        @Override
        public void onPaperStatus(int paperStatus) {
            add("paper:" + paperStatus);
        }
    }
}
