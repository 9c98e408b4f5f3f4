/*
 * Exercises the type-199 socket printer through PrinterManager and JCAPI against a simulator that
 * records each printed label with its image, density and gap type. Connection callbacks go into a
 * plain list that is read straight after the calls. Print callbacks go into a blocking queue
 * awaited with a timeout. Labels are polled from the simulator until the expected count appears,
 * and after every test the simulator must hold no error.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import io.aldemex.uniplugin.stubs.bluetooth.RemotePrinter;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.SocketPrinterSimulator;
import io.aldemex.uniplugin.stubs.bluetooth.SocketPrinterSimulator.Label;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Type 199 (names B3_nnnn): SocketPrinter driven by PrinterManager, JCAPI and the plugin, against
 * the socket-printer simulator. Labels here are 4 x 2 mm (32 x 16 dots) so the 4 ms/row pause is short.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketPrinterTest {
    static final String MAC = "00:11:22:33:44:99";

    /**
     * The list is read with no waiting right after connect and disconnect return, so those tests
     * rely on the callbacks having run by then.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Print events are awaited with a timeout, so a blocking queue is used.
     */
    final BlockingQueue<String> printEvents = new LinkedBlockingQueue<>();
    SocketPrinterSimulator sim;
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
        @Override public void onPageNumberReceivingTimeout() { }
        @Override public void onPrintProgress(int progress) { printEvents.add("progress " + progress); }
        @Override public void onRibbonUsed(double used) { }
    };

    @Before
    public void setUp() {
        SimulatedBluetooth.reset();
        sim = new SocketPrinterSimulator(new JSONObject());
        printer = SimulatedBluetooth.addPrinter("B3_1234", MAC, true, SimulatedBluetooth.PRINTER_CLASS, sim);
    }

    @After
    public void simulatorTookEveryFrame() {
        // A frame the simulator could not take fails the test even when every assertion passed.
        assertNull(printer.getSimulatorError());
    }

    PrinterManager connected() {
        // The connect result is not checked here; tests assert on the connection afterwards.
        PrinterManager pm = new PrinterManager(callback);
        pm.connect(RuntimeEnvironment.getApplication(), MAC, 0);
        return pm;
    }

    void expect(String... expected) throws InterruptedException {
        // Each expected string must be the next print event within 3 s; a timeout yields null and
        // fails.
        for (String e : expected) {
            assertEquals(e, printEvents.poll(3, TimeUnit.SECONDS));
        }
    }

    List<Label> labels(int count) throws InterruptedException {
        // Waits up to 300 x 10 ms = 3 s, then requires the exact count, so an extra label also
        // fails.
        for (int i = 0; i < 300 && sim.labels().size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, sim.labels().size());
        return sim.labels();
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    static Bitmap black() {
        // 32 x 16 dots is the 4 x 2 mm label at 8 dots per mm, fully inked.
        Bitmap b = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        return b;
    }

    @Test
    public void connectChecksAndDisconnectCloses() {
        PrinterManager pm = connected();
        assertEquals("[connected " + MAC + " 0]", events.toString());
        assertEquals(199, PrinterManager.printerType);
        assertEquals(0, pm.checkPrinterConnection());
        assertTrue(printer.isConnected());
        pm.disconnect();
        assertFalse(printer.isConnected());
        assertEquals(-1, pm.checkPrinterConnection());
        assertEquals("disconnected", events.get(1));
    }

    @Test
    public void jcapiPrintsTwoCopies() throws Exception {
        JCAPI api = JCAPI.getInstance(callback);
        assertEquals(0, api.openPrinterByAddress(RuntimeEnvironment.getApplication(), MAC, 0));
        api.startJob(4, 2, 0);
        api.startPage();
        api.drawText("88", 0, 0, 4, 2, 2, 0, 1f, (byte) 0, 0, 0, false, null);
        api.endPage();
        api.commitJob(2, 1, 3, printCallback);
        expect("progress 1", "progress 2", "completed");
        List<Label> labels = labels(2);
        Bitmap first = labels.get(0).image;
        assertEquals(32, first.getWidth());
        assertEquals(16, first.getHeight());
        boolean inked = false;
        for (int p : pixels(first)) {
            // At least one pure black pixel shows that the text was rendered.
            inked |= p == Color.BLACK;
        }
        assertTrue(inked);
        assertArrayEquals(pixels(first), pixels(labels.get(1).image));
        // Commit arguments 2, 1 and 3 become two labels with gap type 1 and density 3.
        assertEquals(3, labels.get(1).density);
        assertEquals(1, labels.get(1).gapType);
        api.close();
    }

    /** Density clamped to 1..5 (via setPrintDensity) and paper type 1-4 mapped to gap 1, 5, 0, 4; others 21. */
    @Test
    public void densityClampedAndGapMapped() throws Exception {
        PrinterManager pm = connected();
        pm.startPage(4, 2, 0, 0, 0, 0, 0);
        pm.bitmap = black();
        // Each row is paper type, requested density, expected gap and expected density. For
        // example, {1, 8, 1, 5} clamps density 8 to 5 and maps type 1 to gap 1, while {2, 0, 5, 1}
        // raises density 0 to 1 and maps type 2 to gap 5.
        int[][] cases = {{1, 8, 1, 5}, {2, 0, 5, 1}, {3, 3, 0, 3}, {4, 5, 4, 5}};
        for (int i = 0; i < cases.length; i++) {
            pm.submitPrint(1, cases[i][0], cases[i][1], printCallback);
            // Progress numbers keep counting across submissions on the same manager, so job i
            // reports i + 1.
            expect("progress " + (i + 1), "completed");
            Label label = labels(i + 1).get(i);
            assertEquals(cases[i][2], label.gapType);
            assertEquals(cases[i][3], label.density);
        }
        pm.submitPrint(1, 5, 3, printCallback);
        // Paper type 5 is refused with 21 and prints no label, yet it uses up progress number 5,
        // as the 6 below shows.
        expect("error 21");
        assertEquals(0, pm.setPrintDensity(9));
        // Density 9 comes out as 5 on the fifth label.
        pm.submitPrint(1, 1, 9, printCallback);
        expect("progress 6", "completed");
        assertEquals(5, labels(5).get(4).density);
    }

    @Test
    public void cancelStopsBetweenCopies() throws Exception {
        PrinterManager pm = connected();
        // A 4 x 10 page with a transparent 32 x 80 bitmap takes about 320 ms per copy at 4 ms per
        // row, leaving time to cancel between copies.
        pm.startPage(4, 10, 0, 0, 0, 0, 0);
        pm.bitmap = Bitmap.createBitmap(32, 80, Bitmap.Config.ARGB_8888);
        pm.submitPrint(5, 1, 3, printCallback);
        // Waits for the first label so the job is mid-run when cancelled.
        labels(1);
        assertTrue(pm.cancelJob());
        // Lets any copy already started finish before counting.
        Thread.sleep(100);
        int printed = sim.labels().size();
        assertTrue("printed " + printed, printed < 5);
        List<String> seen = new ArrayList<>();
        printEvents.drainTo(seen);
        // Exactly one progress event per printed label, and no completed event.
        assertEquals(printed, seen.size());
        assertFalse(seen.contains("completed"));
    }

    /** Margins go on a copy per page, so copies match and the drawn page stays as drawn. */
    @Test
    public void marginsAppliedOncePerCopy() throws Exception {
        PrinterManager pm = connected();
        // The fourth argument 1 shifts the image by 8 dots, so column 7 is white margin and column
        // 8 is the first black one.
        pm.startPage(4, 2, 0, 1, 0, 0, 0);
        pm.bitmap = black();
        pm.submitPrint(2, 1, 3, printCallback);
        expect("progress 1", "progress 2", "completed");
        List<Label> labels = labels(2);
        Bitmap first = labels.get(0).image;
        assertEquals(Color.WHITE, first.getPixel(7, 5));
        assertEquals(Color.BLACK, first.getPixel(8, 5));
        assertArrayEquals(pixels(first), pixels(labels.get(1).image));
        // A new page with no margin reuses the same bitmap and prints black at column 0, so the
        // earlier margin was not drawn into pm.bitmap.
        pm.startPage(4, 2, 0, 0, 0, 0, 0);
        pm.submitPrint(1, 1, 3, printCallback);
        expect("progress 1", "completed");
        assertEquals(Color.BLACK, labels(3).get(2).image.getPixel(0, 5));
    }
}
