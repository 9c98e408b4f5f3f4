/*
 * Drives PrinterManager and JCAPI over connect type 1 against a WifiPrinterSimulator on the
 * loopback address. Each test gets a new simulator and manager in setUp, and tearDown disconnects
 * and stops the simulator. SDK callbacks are recorded as strings: connection events go into a list
 * and print events into a queue. The tests steer the simulator mid-test through sim.set with JSON
 * options such as battery, busy, silent, configReply and reappearMs. awaitEvent idles the
 * Robolectric main looper between checks so that callbacks posted there get delivered.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import io.aldemex.uniplugin.stubs.bluetooth.WifiPrinterSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * WiFi printers (connect type 1) through PrinterManager and JCAPI, against the WiFi printer
 * simulator on 127.0.0.1 (its ports reach the SDK through the jcprinter.wifi.* properties).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPrinterTest {
    static final String IP = "127.0.0.1";

    /**
     * Fresh directory per test; jcapiPrintsLabel points the simulator's printed.dir at it and
     * counts the label files written there.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write because SDK threads may add events while the test thread reads or prints the
     * list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Blocking so the print test can wait up to 5 seconds for each report with poll.
     */
    final BlockingQueue<String> printEvents = new LinkedBlockingQueue<>();
    Application app;
    WifiPrinterSimulator sim;
    PrinterManager pm;

    final Callback callback = new Callback() {
        @Override public void onConnectSuccess(String address, int type) { events.add("connected " + address + " " + type); }
        @Override public void onDisConnect() { events.add("disconnected"); }
        @Override public void onHeartDisConnect() { events.add("heartbeat lost"); }
        @Override public void onPrinterIsFree(int state) { }
        @Override public void onCoverStatus(int state) { }
        @Override public void onElectricityChange(int level) { events.add("battery " + level); }
        @Override public void onPaperStatus(int state) { }
    };

    /**
     * Progress is recorded as "progress n" so the print test can skip those entries while waiting
     * for completion, an error code or a timeout.
     */
    final PrintCallback printCallback = new PrintCallback() {
        @Override public void onPrintPageCompleted() { printEvents.add("completed"); }
        @Override public void onAbnormalResponse(int code) { printEvents.add("error " + code); }
        @Override public void onPageNumberReceivingTimeout() { printEvents.add("timeout"); }
        @Override public void onPrintProgress(int progress) { printEvents.add("progress " + progress); }
        @Override public void onRibbonUsed(double used) { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The name LP-W is what searchPrinters reports and what the printed label file name starts
        // with.
        sim = new WifiPrinterSimulator(JSONObject.parseObject("{\"name\":\"LP-W\"}"));
        pm = new PrinterManager(callback);
        // A delegate left by an earlier test would make the first connect report an extra onDisConnect.
        PrinterManager.printerDelegate = null;
    }

    @After
    public void tearDown() {
        pm.disconnect();
        sim.stop();
    }

    /**
     * Tries up to 150 rounds with 20 ms sleeps, about 3 seconds in all, then fails the test and
     * shows every event seen so far.
     */
    void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.contains(event)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no " + event + " in " + events);
    }

    static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** Connect, probe, heartbeat in the WiFi form, one setting and one query on the type-3 WiFi delegate. */
    @Test
    public void connectProbeHeartbeatSettingAndQuery() throws Exception {
        // Connect type 1 is WiFi; 0 means the connection opened, and the events below show exactly
        // one connect report.
        assertEquals(0, pm.connect(app, IP, 1));
        assertEquals("[connected " + IP + " 1]", events.toString());
        assertEquals(3, PrinterManager.printerType);
        assertTrue(PrinterManager.printerDelegate instanceof B3SWiFiPrinterDelegate);
        assertEquals(0, pm.checkPrinterConnection());
        // connect and checkPrinterConnection together leave two CONNECT commands counted by the
        // simulator.
        assertEquals(2, sim.received(DataGenerator.CONNECT));
        // 80 is the battery level the simulator reports when no option sets one.
        awaitEvent("battery 80");
        assertEquals(0, pm.setPrintDensity(5));
        assertEquals(5, pm.getPrinterDensity());
        // Changing the battery after connecting proves the heartbeat keeps polling: the next
        // report must read 40, with no heartbeat loss.
        sim.set(json("{\"battery\":40}"));
        awaitEvent("battery 40");
        assertFalse(events.contains("heartbeat lost"));
    }

    @Test
    public void jcapiPrintsLabel() throws Exception {
        // Cleared in finally so later tests' simulators do not write labels into this test's
        // folder.
        System.setProperty("printed.dir", folder.getRoot().getPath());
        try {
            JCAPI api = JCAPI.getInstance(callback);
            assertEquals(0, api.openPrinterByAddress(app, IP, 1));
            api.startJob(10, 5, 0);
            api.startPage();
            api.drawText("88", 0, 0, 10, 5, 4, 0, 1f, (byte) 0, 0, 1, false, null);
            api.endPage();
            api.commitJob(1, 1, 3, printCallback);
            String event;
            // Progress reports are skipped; a null from a 5-second timeout ends the loop and fails
            // the assertEquals below.
            do {
                event = printEvents.poll(5, TimeUnit.SECONDS);
            } while (event != null && event.startsWith("progress"));
            assertEquals("completed", event);
            assertTrue(api.endJob());
            File[] labels = folder.getRoot().listFiles();
            assertEquals(1, labels.length);
            // One label file per printed page, its name prefixed with the simulator's name.
            assertTrue(labels[0].getName().startsWith("LP-W-"));
            assertEquals(1, api.getLabelType());
            api.close();
        } finally {
            System.clearProperty("printed.dir");
        }
    }

    /** Empty address, no application, WiFi off, the busy reply (-3) and no reply (-1) all end in onDisConnect. */
    @Test
    public void failedConnectsEndInDisConnect() {
        // An empty address and a null application both fail before any command reaches the
        // simulator, as the CONNECT count of 0 below shows.
        assertEquals(-1, pm.connect(app, "", 1));
        assertEquals(-1, pm.connect(null, IP, 1));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertEquals(-1, pm.connect(app, IP, 1));
        // With WiFi off, configureWiFi gives 4 and adds no event, since only three disconnects are
        // logged.
        assertEquals(4, pm.configureWiFi(app, "pwd", "home", "LP-W"));
        wifi.setWifiEnabled(true);
        assertEquals(0, sim.received(DataGenerator.CONNECT));
        assertEquals("[disconnected, disconnected, disconnected]", events.toString());
        // busy makes the printer answer the probe with the busy reply, which connect returns as -3
        // and the link is closed.
        sim.set(json("{\"busy\":true}"));
        assertEquals(-3, pm.connect(app, IP, 1));
        assertFalse(PrinterManager.protocolDelegate.isConnected());
        // silent makes the printer not answer at all, so connect gives -1.
        sim.set(json("{\"busy\":false,\"silent\":true}"));
        assertEquals(-1, pm.connect(app, IP, 1));
        assertFalse(PrinterManager.protocolDelegate.isConnected());
        // The three earlier disconnects plus one for each of the two failed connects.
        assertEquals(5, events.size());
        assertFalse(events.toString().contains("connected " + IP));
    }

    /** While a heartbeat holds its worker thread, the search still runs. */
    @Test
    public void searchListsPrinterByName() {
        // The search runs while the connection's heartbeat is active and still finds the printer.
        assertEquals(0, pm.connect(app, IP, 1));
        ArrayList<?> found = pm.searchPrinters();
        assertEquals(1, found.size());
        PrinterDevice device = (PrinterDevice) found.get(0);
        assertEquals("LP-W", device.getDeviceName());
        assertEquals(IP, device.getIpAddress());
    }

    /** 5 without a name; 0 once the printer reappears under the new name; failures passed through; clearing wifiConfiguring ends the wait. */
    @Test
    public void configureWiFi() throws Exception {
        // A null or empty new name returns 5 without a configuration exchange.
        assertEquals(5, pm.configureWiFi(app, "pwd", "home", null));
        assertEquals(5, pm.configureWiFi(app, "pwd", "home", ""));
        assertEquals(0, pm.configureWiFi(app, "secret", "home", "LP-NEW"));
        // The simulator stores the ssid, password and name it was sent.
        assertEquals(json("{\"ssid\":\"home\",\"password\":\"secret\",\"name\":\"LP-NEW\"}"), sim.configured());
        sim.set(json("{\"configReply\":2}"));
        // A configReply of 2 is passed back as 2, while -1 comes back as 3.
        assertEquals(2, pm.configureWiFi(app, "secret", "home", "LP-2"));
        sim.set(json("{\"configReply\":-1}"));
        assertEquals(3, pm.configureWiFi(app, "secret", "home", "LP-3"));
        // The printer now takes 20 s to reappear, so configureWiFi keeps waiting until another
        // thread clears wifiConfiguring after 300 ms; it must return -1 well within 3 seconds.
        sim.set(json("{\"configReply\":1,\"reappearMs\":20000}"));
        Thread clear = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            pm.wifiConfiguring = false;
        });
        clear.start();
        long start = System.currentTimeMillis();
        assertEquals(-1, pm.configureWiFi(app, "secret", "home", "LP-4"));
        assertTrue(System.currentTimeMillis() - start < 3000);
        clear.join();
    }
}
