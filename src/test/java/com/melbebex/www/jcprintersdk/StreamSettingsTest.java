/*
 * Runs PrinterManager's setting, query, version and heartbeat paths against a stream printer
 * simulator that connect() registers in the simulated Bluetooth stack. Setters and getters are
 * wrapped in on(), which checks that the heartbeat controller is enabled again when each call
 * returns, and read() asks the printer directly through DataSend to confirm what a setter stored.
 * Static PrinterManager, HeartbeatController and Constant state outlives each test, so tearDown
 * stops the heartbeat, closes the link and restores the defaults. tearDown also fails the test if
 * the simulator recorded an error. Callback events are kept as short strings in arrival order.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import io.aldemex.uniplugin.stubs.bluetooth.RemotePrinter;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.StreamPrinterSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stream printers' settings, queries and heartbeat events through PrinterManager.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSettingsTest {
    static final String MAC = "00:11:22:33:44:51";

    /** Callback events, all on the main looper (the test thread). */
    final List<String> events = new ArrayList<>();
    /**
     * Only the connection and heartbeat callbacks are recorded, each as a tag with its value, so
     * the heartbeat test can compare their exact order.
     */
    final Callback callback = new Callback() {
        @Override public void onConnectSuccess(String a, int t) { events.add("connected"); }
        @Override public void onDisConnect() { events.add("disconnect"); }
        @Override public void onHeartDisConnect() { events.add("heartLost"); }
        @Override public void onPrinterIsFree(int s) { events.add("free:" + s); }
        @Override public void onCoverStatus(int s) { events.add("cover:" + s); }
        @Override public void onElectricityChange(int s) { events.add("power:" + s); }
        @Override public void onPaperStatus(int s) { events.add("paper:" + s); }
    };
    /**
     * One manager per test instance, but much of what it uses is static, which is what tearDown
     * resets.
     */
    final PrinterManager pm = new PrinterManager(callback);
    StreamPrinterSimulator sim;
    RemotePrinter printer;

    @Before
    public void setUp() {
        // Drops printers registered by an earlier test, so connect() finds only this test's
        // simulator.
        SimulatedBluetooth.reset();
    }

    @After
    public void tearDown() {
        // keepAlive false tells this test's heartbeat loop to stop before the static reference is
        // cleared.
        if (PrinterManager.heartbeatRunnable != null) {
            PrinterManager.heartbeatRunnable.keepAlive = false;
            PrinterManager.heartbeatRunnable = null;
        }
        if (PrinterManager.protocolDelegate != null) {
            PrinterManager.protocolDelegate.close();
        }
        // Puts back the static defaults that a connect changes: no printer type, not connected, 8
        // dots per mm, heartbeat enabled.
        PrinterManager.printerType = -1;
        PrinterManager.connected = false;
        PrinterManager.dotsPerMm = 8;
        HeartbeatController.getInstance().enabled = true;
        // Checked after the cleanup so the cleanup still runs when this fails; a null printer
        // means no connect happened.
        assertNull(printer == null ? null : printer.getSimulatorError());
    }

    @Test
    public void settingsSendTheirCommandAndReadBack() {
        connect("{type:3}");
        // A baseline, because connecting may itself send SET frames; the six setters below must
        // add exactly six.
        int sets = sim.received(DataGenerator.SET);
        assertEquals(0, on(pm.setPrintSpeed(5)));
        assertEquals(5, read(DataGenerator.PARAM_SPEED));
        assertEquals(0, on(pm.setPaperType(2)));
        assertEquals(2, read(DataGenerator.PARAM_LABEL_TYPE));
        assertEquals(0, on(pm.setPrintDensity(12)));
        assertEquals(12, on(pm.getPrinterDensity()));
        assertEquals(0, on(pm.setPaperOffset(-3)));
        assertEquals(-3, read(DataGenerator.PARAM_PAPER_OFFSET));
        assertEquals(0, on(pm.setLabelGap(30)));
        assertEquals(30, read(DataGenerator.PARAM_LABEL_GAP));
        assertEquals(0, on(pm.setPrinterParameter(7)));
        assertEquals(7, read(DataGenerator.PARAM_PRINTER_PARAMETER));
        assertEquals(sets + 6, sim.received(DataGenerator.SET));
    }

    @Test
    public void refusedAndUnsupportedAnswersKeepThePrinterAsItWas() {
        connect("{type:1,unsupported:['labelGap','printerParameter','name','battery']}");
        // The setter answers -1 and the printer still reports 3, so a rejected value leaves the
        // setting unchanged.
        assertEquals(-1, on(pm.setPrintSpeed(9)));
        assertEquals(3, read(DataGenerator.PARAM_SPEED));
        assertEquals(-1, on(pm.setPrintDensity(16)));
        int sets = sim.received(DataGenerator.SET);
        // no density chosen: nothing is sent
        assertEquals(-1, on(pm.setPrintDensity(-1)));
        assertEquals(sets, sim.received(DataGenerator.SET));
        // Density is still 3 after both failed density calls.
        assertEquals(3, on(pm.getPrinterDensity()));
        // Features listed as unsupported answer -2 rather than -1, and getPrinterName gives that
        // as the string "-2".
        assertEquals(-2, on(pm.setLabelGap(30)));
        assertEquals(-2, on(pm.setPrinterParameter(1)));
        assertEquals("-2", on(pm.getPrinterName()));
        assertEquals(-2, on(pm.getBatteryLevel()));
        // From here the simulator refuses SET frames, so the offset call gives -1 and the stored
        // offset stays 0.
        sim.set(JSONObject.parseObject("{refuse:'set'}"));
        assertEquals(-1, on(pm.setPaperOffset(4)));
        assertEquals(0, read(DataGenerator.PARAM_PAPER_OFFSET));
    }

    @Test
    public void queriesAnswerWhatThePrinterReportsAndVersionsAreCachedUntilReset() {
        // The simulator reports these fixed values; the first strings() call also fills the
        // version cache.
        connect("{type:3,name:'LP-Q',firmwareVersion:'1.19',density:7,printedCount:12,remainingPaper:34,"
                + "battery:56,printerStatus:2,printerSetting:5,printerInfo:9,paper:1}");
        assertEquals(Arrays.asList("3.0", "1.19", "LP-Q"), strings());
        assertTrue(pm.supportsRfid());
        // The versions and name change on the printer after the first read, which shows which
        // answers are cached.
        sim.set(JSONObject.parseObject("{protocolVersion:'3.1',firmwareVersion:'1.18',name:'LP-R'}"));
        // five settings accepted, then the eight queries
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 7, 12, 34, 56, 2, 5, 9, 1), ints());
        // On the second read the versions still come from the cache, while the name is fetched
        // again, costing exactly one GET frame.
        int gets = sim.received(DataGenerator.GET);
        assertEquals(Arrays.asList("3.0", "1.19", "LP-R"), strings());
        assertEquals(gets + 1, sim.received(DataGenerator.GET));
        assertTrue(pm.supportsRfid());

        // Reconnecting clears the cache, so the new versions appear, and with protocol 3.1
        // supportsRfid becomes false.
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        assertEquals(Arrays.asList("3.1", "1.18", "LP-R"), strings());
        assertFalse(pm.supportsRfid());
    }

    @Test
    public void type2PaperStateFollowsTheProtocolVersion() {
        // Type 2 with firmware 3.27 has 8 dots per mm and RFID support.
        connect("{type:2,firmwareVersion:'3.27',paper:0}");
        assertEquals(8, pm.getDotsPerMm());
        assertTrue(pm.supportsRfid());
        // 1.x: 1 without asking; 2.0 and newer: asked; older: -1 without asking
        String[] versions = {"1.5", "2.0", "0.9"};
        int[] answers = {1, 0, -1};
        for (int i = 0; i < versions.length; i++) {
            sim.set(JSONObject.parseObject("{protocolVersion:'" + versions[i] + "'}"));
            // Each protocol version takes effect only after a reconnect clears the cached one.
            assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
            int before = sim.received(DataGenerator.GET);
            assertEquals(versions[i], answers[i], on(pm.queryPaperState()));
            // An asked answer costs two GET frames, and each of the other two cases costs one.
            assertEquals(versions[i], answers[i] == 0 ? 2 : 1, sim.received(DataGenerator.GET) - before);
        }
    }

    @Test
    public void heartbeatReportsEachChangeOnceThenTheLostLink() throws InterruptedException {
        // left over from an earlier link: the connect resets them, so all four are reported
        Constant.lastPowerLevel = 80;
        Constant.lastClosingState = 0;
        Constant.lastFreeOrBusy = 1;
        Constant.lastPaperState = 0;
        // Type 4 has 12 dots per mm.
        connect("{type:4}");
        assertEquals(12, pm.getDotsPerMm());
        // The first four reports carry the simulator's starting values; they are reported even
        // though they match the stale Constant values set above.
        assertTrue(await(() -> events.size() >= 4, 2000));
        // All four values change at once, and each must produce exactly one new event.
        sim.set(JSONObject.parseObject("{battery:50,cover:1,busy:true,paper:1}"));
        assertTrue(await(() -> events.size() >= 8, 2500));
        // A further 1.2 s without changes must bring no repeated event.
        assertFalse(await(() -> events.size() > 8, 1200));
        assertEquals(Arrays.asList("power:80", "cover:0", "free:1", "paper:0", "power:50", "cover:1", "free:0",
                "paper:1"), events);

        // With the printer powered off the heartbeat fails, which reports heartLost and clears
        // connected.
        printer.setPowered(false);
        assertTrue(await(() -> events.contains("heartLost"), 2500));
        assertFalse(PrinterManager.connected);
    }

    @Test
    public void heartbeatsDuringVersionQueriesLeaveTheRepliesIntact() throws InterruptedException {
        connect("{type:2,paper:1}");
        int beats = sim.received(DataGenerator.HEARTBEAT);
        // Repeats the mixed requests until at least two heartbeats have gone out between them, or
        // 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; sim.received(DataGenerator.HEARTBEAT) < beats + 2 && System.currentTimeMillis() < end; i++) {
            // uncached versions: their getters query the printer first
            PrinterManager.firmwareVersionInternal = PrinterManager.protocolVersionInternal = "-1";
            // Speeds 1 to 5 are accepted and 6 gives -1, so refused replies are part of the
            // traffic too.
            assertEquals(i % 6 < 5 ? 0 : -1, pm.setPrintSpeed(i % 6 + 1));
            assertEquals(1, pm.queryPaperState());
            PrinterManager.firmwareVersionInternal = PrinterManager.protocolVersionInternal = "-1";
            assertEquals(0, pm.sendPrintCommand(i % 3 + 1));
            // The freshly queried firmware version must be the simulator's whole reply, not bytes
            // of a heartbeat answer.
            assertEquals("2.1", PrinterManager.firmwareVersionInternal);
            // the probe leaves the heartbeat on
            assertEquals(0, pm.checkPrinterConnection());
            // A short pause gives the heartbeat room to run between iterations.
            Thread.sleep(5);
        }
        assertTrue(sim.received(DataGenerator.HEARTBEAT) >= beats + 2);
    }

    @Test
    public void versionQueriesLeaveTheHeartbeatPausedForTheRequestsThatNeedThem() throws Exception {
        connect("{type:2}");
        // the heartbeat state at each request this thread writes
        List<Boolean> beating = new ArrayList<>();
        // Only writes from the test thread are recorded, so writes made by the heartbeat on its
        // own thread are left out.
        Thread caller = Thread.currentThread();
        // Swaps the connection's private output stream for a wrapper that records the heartbeat
        // flag before each write.
        Field stream = BluetoothConnection.class.getDeclaredField("outputStream");
        stream.setAccessible(true);
        PrinterConnection link = PrinterManager.protocolDelegate;
        stream.set(link, new FilterOutputStream((OutputStream) stream.get(link)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (Thread.currentThread() == caller) {
                    beating.add(HeartbeatController.getInstance().enabled);
                }
                // The bytes pass through unchanged, so the printer still gets every request.
                out.write(b, off, len);
            }
        });
        // Clearing both cached versions makes each call below query them before its own request.
        PrinterManager.firmwareVersionInternal = PrinterManager.protocolVersionInternal = "-1";
        assertEquals(0, pm.setPrintSpeed(2));
        PrinterManager.firmwareVersionInternal = PrinterManager.protocolVersionInternal = "-1";
        assertEquals(0, pm.sendPrintCommand(1));
        PrinterManager.firmwareVersionInternal = PrinterManager.protocolVersionInternal = "-1";
        assertEquals(0, pm.queryPaperState());
        // each call: its version queries, then its own request
        assertEquals(Collections.nCopies(7, false), beating);
    }

    @Test
    public void noPrinterAnswersMinusOneAndTypes99And199MinusTwo() {
        connect("{type:1}");
        // After disconnect every value answers -1, except setPaperType, which answers -2.
        pm.disconnect();
        assertEquals(Arrays.asList(-1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1), ints());
        assertEquals(-1, pm.setPrintDensity(3));
        assertEquals(Arrays.asList("-1", "-1", "-2"), strings());
        assertFalse(pm.supportsRfid());

        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        int frames = sim.received(DataGenerator.GET) + sim.received(DataGenerator.SET);
        // Types 99 and 199 answer -2 for all thirteen values and for the strings, without sending
        // any frame, as the final frame count checks.
        List<Integer> notServed = Collections.nCopies(13, -2);
        PrinterManager.printerType = 99;
        assertEquals(notServed, ints());
        assertEquals(-2, pm.setPrintDensity(3));
        PrinterManager.printerType = 199;
        assertEquals(notServed, ints());
        assertEquals(Arrays.asList("-2", "-2", "-2"), strings());
        assertEquals(frames, sim.received(DataGenerator.GET) + sim.received(DataGenerator.SET));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void connect(String options) {
        // Each call registers a new simulator under the same address, with the given options.
        sim = new StreamPrinterSimulator(JSONObject.parseObject(options));
        printer = SimulatedBluetooth.addPrinter("LP", MAC, true, SimulatedBluetooth.PRINTER_CLASS, sim);
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        // Events from the connect itself are dropped, so tests see only the later ones.
        events.clear();
    }

    /**
     * Five setters, then eight queries, in the order the expected lists use; each one is checked
     * by on().
     */
    private List<Integer> ints() {
        return Arrays.asList(on(pm.setPrintSpeed(2)), on(pm.setPaperType(1)), on(pm.setPaperOffset(1)),
                on(pm.setLabelGap(1)), on(pm.setPrinterParameter(1)), on(pm.getPrinterDensity()),
                on(pm.getPrintedPageCount()), on(pm.getRemainingPaper()), on(pm.getBatteryLevel()),
                on(pm.getPrinterState()), on(pm.getPrinterSetting()), on(pm.getPrinterInfo()), on(pm.queryPaperState()));
    }

    private List<String> strings() {
        return Arrays.asList(on(pm.getProtocolVersion()), on(pm.getFirmwareVersion()), on(pm.getPrinterName()));
    }

    /** The printer's value of param. */
    private static int read(byte param) {
        PrinterConnection connection = PrinterManager.protocolDelegate;
        // Reads over the current link's streams and decodes the reply as a big-endian int, which
        // is ByteBuffer's default byte order.
        return ByteBuffer.wrap(DataSend.getParameter(connection.getOutputStream(), connection.getInputStream(), param)).getInt();
    }

    /** The answer, once the heartbeat is back on. */
    private static int on(int answer) {
        // Fails when a call returns with the heartbeat still paused.
        assertTrue(HeartbeatController.getInstance().enabled);
        return answer;
    }

    private static <T> T on(T answer) {
        assertTrue(HeartbeatController.getInstance().enabled);
        return answer;
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // Each pass runs pending main-looper work first, so callbacks posted there get delivered,
        // then sleeps 10 ms; the condition is evaluated once more for the result, so a late true
        // still counts.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
        }
    }
}
