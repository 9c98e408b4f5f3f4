/*
 * Drives a type 299 printer through PrinterManager and JCAPI against a text-command printer
 * simulator that stores each printed label as a PNG file. Connection callbacks go to a list and
 * print callbacks to a blocking queue, which expect() reads with an 8 s limit per item, so print
 * progress from other threads can be checked in order. setUp registers a fresh simulator for every
 * test, and the after-hook fails the test if the simulator met a command it could not take. The
 * last tests call the status-reply waiter and the reply parsers directly.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheckWithCommand;

import io.aldemex.uniplugin.stubs.bluetooth.RemotePrinter;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.TextCommandPrinterSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Type 299 (names RF-BHS…): PrinterManager and JCAPI over CanvasPrinter, PrinterInfoQuery and
 * PrinterSettingSender against the text-command printer simulator.
 */
@RunWith(RobolectricTestRunner.class)
public class TextCommandPrinterTest {
    static final String MAC = "00:11:22:33:44:29";
    /**
     * Address of a second printer, which is powered off so that a connect to it fails.
     */
    static final String OTHER = "00:11:22:33:44:30";

    final List<String> events = new ArrayList<>();
    /**
     * Blocking, so tests can wait on print callbacks with poll timeouts.
     */
    final BlockingQueue<String> printEvents = new LinkedBlockingQueue<>();
    TextCommandPrinterSimulator sim;
    RemotePrinter printer;

    final Callback callback = new Callback() {
        @Override public void onConnectSuccess(String address, int type) { events.add("connected " + address + " " + type); }
        @Override public void onDisConnect() { events.add("disconnected"); }
        @Override public void onHeartDisConnect() { }
        @Override public void onPrinterIsFree(int state) { }
        @Override public void onCoverStatus(int state) { }
        @Override public void onElectricityChange(int level) { }
        @Override public void onPaperStatus(int state) { }
    };

    final PrintCallback printCallback = new PrintCallback() {
        @Override public void onPrintPageCompleted() { printEvents.add("completed"); }
        @Override public void onAbnormalResponse(int code) { printEvents.add("error " + code); }
        @Override public void onPageNumberReceivingTimeout() { printEvents.add("timeout"); }
        @Override public void onPrintProgress(int progress) { printEvents.add("progress " + progress); }
        @Override public void onRibbonUsed(double used) { }
    };

    @Before
    public void setUp() {
        SimulatedBluetooth.reset();
        // Empty options leave the simulator at its defaults.
        sim = new TextCommandPrinterSimulator(new JSONObject());
        printer = SimulatedBluetooth.addPrinter("RF-BHS-01", MAC, true, SimulatedBluetooth.PRINTER_CLASS, sim);
    }

    @After
    public void simulatorTookEveryCommand() {
        assertNull(printer.getSimulatorError());
    }

    void expect(String... expected) throws InterruptedException {
        for (String e : expected) {
            // A missing event gives null after 8 s, and the test fails naming the expected event.
            assertEquals(e, printEvents.poll(8, TimeUnit.SECONDS));
        }
    }

    /** Prints one page of text at the rotation and returns the labels' PNG files once count exist. */
    List<File> print(JCAPI api, double width, double height, int rotation, int copies, String... events)
            throws InterruptedException {
        // Width and height are in mm: 4 by 2 gives the 32 x 16 dot label checked in
        // jcapiPrintsLabels, which is 8 dots per mm.
        api.startJob(width, height, rotation);
        api.startPage();
        api.drawText("88", 0, 0, 4, 2, 2, 0, 1f, (byte) 0, 0, 0, false, null);
        api.endPage();
        api.commitJob(copies, 1, 8, printCallback);
        expect(events);
        // All label files so far, so a later call also returns the labels of earlier jobs.
        return sim.labels();
    }

    static Bitmap png(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static boolean inked(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Only pure black counts as ink.
                if (b.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first connect opens the given address; a failed open is not taken for the old link. */
    @Test
    public void connectOpensTheGivenAddress() {
        PrinterManager pm = new PrinterManager(callback);
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        // The callback gets the address and 0.
        assertEquals("[connected " + MAC + " 0]", events.toString());
        // The printer's name makes the connect detect type 299.
        assertEquals(299, PrinterManager.printerType);
        assertEquals(0, pm.checkPrinterConnection());
        RemotePrinter off = SimulatedBluetooth.addPrinter("RF-BHS-02", OTHER, true, SimulatedBluetooth.PRINTER_CLASS,
                new TextCommandPrinterSimulator(new JSONObject()));
        off.setPowered(false);
        // Connecting to the powered-off printer fails: the old link reports one disconnect, and no
        // second connected event follows.
        assertEquals(-1, pm.connect(RuntimeEnvironment.getApplication(), OTHER, 0));
        assertEquals("disconnected", events.get(1));
        assertEquals(2, events.size());
        // The probe now fails, so the old link was not kept after the failed open.
        assertEquals(-1, pm.checkPrinterConnection());
    }

    /** The probe fails once the printer is gone. */
    @Test
    public void probeFailsAfterHangUp() {
        PrinterManager pm = new PrinterManager(callback);
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), MAC, 0));
        printer.setPowered(false);
        // The probe talks to the printer, so a powered-off printer gives -1 straight away.
        assertEquals(-1, pm.checkPrinterConnection());
    }

    /** Each setting is sent, then read back in the reply form the parsers take. */
    @Test
    public void settingsReadBack() {
        PrinterManager pm = new PrinterManager(callback);
        pm.connect(RuntimeEnvironment.getApplication(), MAC, 0);
        assertEquals(0, pm.setPrintDensity(20));
        // Density 20 reads back as 15.
        assertEquals(15, pm.getPrinterDensity());
        assertEquals(0, pm.setPrintDensity(3));
        assertEquals(3, pm.getPrinterDensity());
        assertEquals(0, pm.setPrintSpeed(9));
        assertEquals(0, pm.setPrintSpeed(1));
        PrinterConnection link = PrinterManager.protocolDelegate;
        PrinterInfoApi info = PrinterManager.printerDelegate.getInfoHandler();
        // The last speed set, 1, reads back from the printer as 2.
        assertEquals(2, info.getPrinterSpeed(link.getOutputStream(), link.getInputStream(), callback));
        assertEquals(0, pm.setPaperType(2));
        // Mode 2 reads back as ribbon 1.
        assertEquals(1, info.getPrinterMode(link.getOutputStream(), link.getInputStream(), callback));
        JCAPI api = JCAPI.getInstance(callback);
        // Each label type is sent and then reported back by JCAPI.
        for (int type : new int[]{3, 2, 1}) {
            assertEquals(0, pm.sendPrintCommand(type));
            assertEquals(type, api.getLabelType());
        }
    }

    /** A label through JCAPI, then a 90° one whose BITMAP header must describe its data. */
    @Test
    public void jcapiPrintsLabels() throws Exception {
        JCAPI api = JCAPI.getInstance(callback);
        assertEquals(0, api.openPrinterByAddress(RuntimeEnvironment.getApplication(), MAC, 0));
        List<File> files = print(api, 4, 2, 0, 1, "progress 1", "completed");
        // Success is reported once.
        assertNull(printEvents.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(1, files.size());
        Bitmap label = png(files.get(0));
        assertEquals(32, label.getWidth());
        assertEquals(16, label.getHeight());
        assertTrue(inked(label));
        // 32 x 20 dots turned: 20 dots (3 bytes) per row, 32 rows.
        files = print(api, 4, 2.5, 90, 2, "progress 1", "progress 2", "completed");
        // Two copies add two files to the one from the first job; the third file is the rotated
        // label, 24 wide because 20 dots round up to 3 bytes.
        assertEquals(3, files.size());
        label = png(files.get(2));
        assertEquals(24, label.getWidth());
        assertEquals(32, label.getHeight());
        assertTrue(inked(label));
        api.close();
    }

    /** A fault state in the status reply reports progress 7 and ends the job without completion. */
    @Test
    public void faultStateEndsJob() throws Exception {
        JCAPI api = JCAPI.getInstance(callback);
        api.openPrinterByAddress(RuntimeEnvironment.getApplication(), MAC, 0);
        JSONObject fault = new JSONObject();
        // State "03" in the simulator's status reply is the fault case, so the job reports
        // progress 0 and then 7, and no label is printed.
        fault.put("state", "03");
        sim.set(fault);
        print(api, 4, 2, 0, 1, "progress 0", "progress 7");
        assertNull(printEvents.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, sim.labels().size());
        api.close();
    }

    /** A status reply that stays shorter than 10 bytes ends in a timeout, not in an endless wait. */
    @Test
    public void shortStatusReplyTimesOut() throws Exception {
        // The stream ends after five bytes; the waiter must report a timeout through the callback
        // rather than block.
        InputStream reply = new ByteArrayInputStream("@00,0".getBytes(StandardCharsets.US_ASCII));
        Thread wait = new Thread(() -> CanvasPrinter.Companion.getInstance().awaitPrintResult(reply, printCallback));
        // A daemon thread, so a waiter that hangs cannot keep the JVM running.
        wait.setDaemon(true);
        wait.start();
        expect("timeout");
    }

    /** Density and speed replies with whitespace after the number (CR LF already dropped) still parse. */
    @Test
    public void repliesWithTrailingWhitespaceParse() {
        // A trailing space after the number still gives 8, and the speed reply, which ends in CR
        // LF, still gives 3.
        assertEquals(8, DataCheckWithCommand.Companion.checkPrinterDensity("DENSITY = 08 ".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(3, DataCheckWithCommand.Companion.checkPrinterSpeed("SPEED = 3\r\n".getBytes(StandardCharsets.US_ASCII)));
    }
}
