/*
 * Drives a type-99 printer end to end against a simulated Bluetooth printer. The tests connect
 * through PrinterManager, JCAPI or the BluetoothPrinter engine directly, and assert on callback
 * events recorded as strings in one blocking queue. A daemon thread keeps Robolectric's clock
 * moving so the engine's timers fire. tearDown releases whichever entry points a test opened, then
 * stops that thread.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.dothantech.common.AppContext;
import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.aldemex.uniplugin.stubs.bluetooth.EnginePrinterSimulator;
import io.aldemex.uniplugin.stubs.bluetooth.RemotePrinter;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;

/**
 * Type-99 printers (DeviceController over the BluetoothPrinter engine) through PrinterManager and
 * JCAPI, against EnginePrinterSimulator.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginePrinterTest {
    private static final String MAC = "DC:0D:30:11:22:33";

    /** Callback events in order, e.g. "connect DC:0D:30:11:22:33 0", "disconnect", "abnormal 8". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Only connect and disconnect are recorded; the other status callbacks are ignored here.
     */
    private final Callback callback = new Callback() {
        @Override public void onConnectSuccess(String address, int type) { events.add("connect " + address + " " + type); }
        @Override public void onDisConnect() { events.add("disconnect"); }
        @Override public void onHeartDisConnect() { }
        @Override public void onPrinterIsFree(int state) { }
        @Override public void onCoverStatus(int state) { }
        @Override public void onElectricityChange(int level) { }
        @Override public void onPaperStatus(int state) { }
    };
    /**
     * Print results share the queue with connection events, so next() returns them in the order
     * they happened.
     */
    private final PrintCallback printCallback = new PrintCallback() {
        @Override public void onPrintPageCompleted() { events.add("completed"); }
        @Override public void onAbnormalResponse(int code) { events.add("abnormal " + code); }
        @Override public void onPageNumberReceivingTimeout() { }
        @Override public void onPrintProgress(int progress) { events.add("progress " + progress); }
        @Override public void onRibbonUsed(double usedMetres) { }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    private PrinterManager pm;
    private JCAPI api;
    private BluetoothPrinter engine;
    private RemotePrinter printer;
    private Thread clock;

    /**
     * The engine's timers run on its worker Looper, whose time is Robolectric's paused clock: a
     * daemon thread moves that clock on with real time.
     */
    @Before
    public void setUp() {
        SimulatedBluetooth.reset();
        AppContext.setContext(app); // each test has its own Application
        clock = new Thread(() -> {
            try {
                while (true) {
                    // Advancing 5 ms per 5 ms slept keeps simulated time close to real time, so
                    // the engine's timeouts run at roughly their real length.
                    Thread.sleep(5);
                    ShadowSystemClock.advanceBy(5, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                // test over
            }
        });
        // Daemon, so a clock left running cannot keep the test JVM alive.
        clock.setDaemon(true);
        clock.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Each field stays null unless the test used that entry point.
        if (pm != null) {
            pm.disconnect();
        }
        if (api != null) {
            api.close();
        }
        if (engine != null) {
            engine.close();
        }
        // The interrupt ends the sleep loop and join waits for it, so this test's clock is no
        // longer advancing time when the next test starts.
        clock.interrupt();
        clock.join();
    }

    private void addPrinter(String name, String options) {
        // fastjson accepts the unquoted keys and single quotes in the options; name and mac then
        // overwrite any values given there.
        JSONObject json = JSONObject.parseObject(options);
        json.put("name", name);
        json.put("mac", MAC);
        printer = SimulatedBluetooth.addPrinter(name, MAC, true, SimulatedBluetooth.PRINTER_CLASS,
                new EnginePrinterSimulator(json));
    }

    private String next() throws InterruptedException {
        // Returns null after 3 seconds, so a missing event fails the assertEquals instead of
        // hanging.
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void connectReadsInfoDisconnectClosesTheEngineAndReconnectReports() throws Exception {
        addPrinter("B11-12345678", "{firmware: '2.4'}");
        pm = new PrinterManager(callback);
        assertEquals(0, pm.connect(app, MAC, 0));
        assertEquals("connect " + MAC + " 0", next());
        assertTrue(printer.isConnected());
        assertEquals(0, pm.checkPrinterConnection());
        assertEquals("B11-12345678", pm.getPrinterName());
        assertEquals("2.4", pm.getFirmwareVersion());
        // This B11 printer gets no protocol in its options and reports the string -1, unlike the
        // T2 printer below.
        assertEquals("-1", pm.getProtocolVersion()); // series 0 reports no protocol

        pm.disconnect();
        assertEquals("disconnect", next());
        assertEquals(-1, pm.checkPrinterConnection());
        // The simulated side may lag the disconnect callback, so this polls up to 50 times 20 ms,
        // one second, for the link to drop.
        for (int i = 0; i < 50 && printer.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(printer.isConnected());
        // Nothing more may arrive within 200 ms, so the disconnect is reported once.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));

        assertEquals(0, pm.connect(app, MAC, 0)); // a new engine, same listener
        assertEquals("connect " + MAC + " 0", next());
    }

    @Test
    public void connectWithCallbackFromDisconnectedReportsStartThenSuccess() throws Exception {
        addPrinter("B11-12345678", "{}");
        // Uses the engine singleton directly, without PrinterManager, to observe its raw progress
        // states.
        engine = (BluetoothPrinter) BluetoothPrinter.getInstance();
        assertTrue(engine.open(app, null));
        // The lambda turns each progress state into a queue entry, so Start and Success must
        // arrive in that order.
        assertTrue(engine.connectWithCallback(new IDzPrinter.PrinterAddress("B11-12345678", MAC, IDzPrinter.AddressType.SPP),
                (progress, obj) -> events.add("progress " + progress)));
        assertEquals("progress Start", next());
        assertEquals("progress Success", next());
    }

    @Test
    public void infoOnlyPrinterConnectsWithTheLongDeviceInfo() throws Exception {
        addPrinter("T2-12345678", "{firmware: '1.7', protocol: 3}");
        pm = new PrinterManager(callback);
        assertEquals(0, pm.connect(app, MAC, 0));
        assertEquals("connect " + MAC + " 0", next());
        assertEquals("T2-12345678", pm.getPrinterName());
        assertEquals("1.7", pm.getFirmwareVersion());
        assertEquals("3", pm.getProtocolVersion());
    }

    @Test
    public void linkDropReportsDisconnect() throws Exception {
        addPrinter("U12-12345678", "{}");
        pm = new PrinterManager(callback);
        assertEquals(0, pm.connect(app, MAC, 0));
        assertEquals("connect " + MAC + " 0", next());
        // The printer side cuts the link, so the disconnect callback fires without any disconnect
        // call.
        printer.dropLinks();
        assertEquals("disconnect", next());
        // After the drop the manager reports -1, as after an explicit disconnect.
        assertEquals(-1, pm.checkPrinterConnection());
    }

    @Test
    public void jcapiPrintReachesTheEngineAndIsRefusedWithCode8() throws Exception {
        addPrinter("B11-12345678", "{}");
        api = JCAPI.getInstance(callback);
        assertEquals(0, api.openPrinterByAddress(app, MAC, 0));
        assertEquals("connect " + MAC + " 0", next());
        // One 40 x 30 job with a single text item, committed as one copy with paper type 1 and
        // density 3.
        api.startJob(40, 30, 0);
        api.startPage();
        api.drawText("type 99", 2, 2, 36, 10, 4, 0, 1f, (byte) 0, 0, 0, false, null);
        api.endPage();
        api.commitJob(1, 1, 3, printCallback);
        // The engine's check on the printer's version and name, on entering printing, refuses every
        // job and resets the link.
        assertEquals("abnormal 8", next());
        // The refusal resets the link, which gives this first disconnect.
        assertEquals("disconnect", next());
        // Closing the API afterwards reports a disconnect of its own; clearing the field keeps
        // tearDown from closing it again.
        api.close();
        api = null;
        assertEquals("disconnect", next());
    }
}
