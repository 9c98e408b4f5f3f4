package io.aldemex.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.HeartbeatController;
import com.melbebex.www.jcprintersdk.JCAPI;
import com.melbebex.www.jcprintersdk.PrintJobController;
import com.melbebex.www.jcprintersdk.PrintOperations;
import com.melbebex.www.jcprintersdk.PrinterManager;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.component.WXComponent;

import io.aldemex.uniplugin.lp.JCUtils;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.StreamPrinterSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Printing on stream printers through LpApiModule, and PrinterManager's print calls on
 * PrintJobController (types 2, 3) and PagePrinter (6).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPrintTest {
    /** How long JCUtils waits after each label of a batch. */
    private static final int DURATION = 1200;
    private static final Callback NO_EVENTS = proxy(Callback.class, (p, method, args) -> null);

    private LpApiModule module;
    private StreamPrinterSimulator sim;
    private final List<Object> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        SimulatedBluetooth.reset();
        PrinterManager.printerDelegate = null;
        PrintJobController.instance = null;
        module = new LpApiModule();
        module.setWXSDKInstance(new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @After
    public void tearDown() throws Exception {
        new PrinterManager(NO_EVENTS).disconnect();
        PrinterManager.printerDelegate = null;
        PrinterManager.dotsPerMm = 8;
        HeartbeatController.getInstance().enabled = true;
        // the batch state (printing, failed, error code) of the JCUtils singleton
        Field jcUtils = JCUtils.class.getDeclaredField("jcUtils");
        jcUtils.setAccessible(true);
        jcUtils.set(null, null);
    }

    @Test
    public void printsAViewAndToastsWhenItIsNotFound() {
        connect("{type:3}");
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Hi");
        view.setTextSize(40);
        view.setTextColor(Color.BLACK);
        view.layout(0, 0, 200, 80);
        module.registerComponent("label", new WXComponent<>(view));
        module.print(json("{el:{ref:'label'},width:100,paperWidth:15,paperHeight:10,paperType:3,printDensity:4,copies:2}"), collect());
        assertEquals("[{\"isSuccess\":true}]", answers.toString());
        // scaled to 100 x 40 px, drawn as 10 x 4 mm (80 x 32 dots) at the top left of a 120 x 80 page
        Bitmap label = page(1);
        assertEquals(120 * 80, label.getWidth() * label.getHeight());
        assertTrue(dark(label, 0, 0, 80, 32) > 30);
        assertEquals(0, dark(label, 80, 0, 120, 80) + dark(label, 0, 32, 80, 80));
        // both copies confirmed, then the page's callback ends the job
        assertTrue(await(() -> sim.received(DataGenerator.DATA_CHECK) == 2, 3000));
        // on the paper type the page asked for (continuous)
        assertEquals(3, JCAPI.getInstance(NO_EVENTS).getLabelType());

        module.print(json("{el:{ref:'missing'},width:100}"), collect());
        assertEquals("打印失败", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"isSuccess\":true}, {\"isSuccess\":false}]", answers.toString());
    }

    @Test
    public void printByProtocolPrintsEachBeanWhereItsModelsSayAndRefusesASecondBatch() {
        connect("{type:3}");
        // underlined text, barcode, QR code and line on a 15 x 30 mm label (120 x 240 dots)
        JSONObject batch = json("{paper:{width:15,height:30,duration:" + DURATION + "},copies:2,model:["
                + "{type:1,content:'t',x:1,y:1,width:13,height:5,scale:3,typeface:3},"
                + "{type:2,content:'b',x:1,y:8,width:13,height:8,scale:2},{type:3,content:'q',x:3,y:18,width:9},"
                + "{type:5,content:'l',x:1,y:29,width:12,height:29,scale:0.5}],printBeans:["
                + "{t:'A1',b:'12345',q:'Q1',l:'-'},{t:'B22',b:'67',q:'Q22',l:'-'},{t:'C',b:'8',q:'http://q/3',l:'-'}]}");
        module.printByProtocol(batch, collect());
        module.printByProtocol(batch, collect());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打印中，请等待本次任务完成"));
        assertTrue(await(() -> answers.size() == 3, 3 * DURATION + 3000));
        for (int i = 0; i < 3; i++) {
            assertEquals(answer(true, i + 1, -1), answers.get(i));
            Bitmap label = page(i + 1);
            assertEquals(120 * 240, label.getWidth() * label.getHeight());
            // nothing left of x = 1 mm, blank bands between the models
            assertEquals(0, dark(label, 0, 0, 7, 240) + dark(label, 0, 46, 120, 62) + dark(label, 0, 130, 120, 142)
                    + dark(label, 0, 218, 120, 228));
            // text, and right of it its underline at y + 1.3 x scale = 4.9 mm
            assertTrue(dark(label, 8, 8, 60, 36) > 30 && dark(label, 60, 36, 112, 44) >= 52);
            // bars at y = 8 mm, a 9 mm QR code at (3, 18) mm, a 0.5 mm line at y = 29 mm
            int bars = dark(label, 8, 64, 112, 104);
            int qr = dark(label, 24, 144, 96, 216);
            assertTrue(bars > 104 * 40 / 4 && bars < 104 * 40 * 3 / 4 && qr > 72 * 72 / 4 && qr < 72 * 72 * 3 / 4);
            assertTrue(dark(label, 8, 228, 104, 236) >= 96 * 3);
        }
        assertEquals(6, new PrinterManager(NO_EVENTS).getPrintedPageCount());
    }

    @Test
    public void printByDefinePrintsEachLabelAndAFaultStopsABatch() {
        connect("{type:6}");
        module.printByDefine(json("{paper:{width:15,height:20,duration:" + DURATION + "},copies:3,printBeans:["
                + "{model:[{type:1,contentValue:'ONE',x:1,y:1,width:13,height:5,scale:3}]},"
                + "{model:[{type:1,contentValue:'TWO',x:1,y:12,width:13,height:5,scale:3},"
                + "{type:5,contentValue:'-',x:1,y:18,width:12,height:18,scale:0.5}]}]}"), collect());
        assertTrue(await(() -> answers.size() == 2, 2 * DURATION + 3000));
        assertEquals(Arrays.asList(answer(true, 1, -1), answer(true, 2, -1)), answers);
        Bitmap one = page(1);
        Bitmap two = page(2);
        assertEquals(0, dark(one, 0, 48, 120, 160) + dark(two, 0, 0, 120, 90));
        assertTrue(dark(one, 8, 8, 120, 40) > 30 && dark(two, 8, 96, 120, 130) > 30);
        assertTrue(dark(two, 8, 142, 104, 148) >= 96 * 3);
        assertEquals(6, new PrinterManager(NO_EVENTS).getPrintedPageCount());

        // the printer faults on the second label of the next batch
        answers.clear();
        module.printByProtocol(json("{paper:{width:15,height:10,duration:" + DURATION + "},"
                + "model:[{type:1,content:'n',x:1,y:1,width:13,height:5,scale:3}],printBeans:[{n:'1'},{n:'2'},{n:'3'}]}"), collect());
        page(3);
        sim.set(json("{fault:2}"));
        assertTrue(await(() -> answers.size() >= 2, 2 * DURATION + 3000));
        assertEquals(Arrays.asList(answer(true, 1, -1), answer(false, 2, 2)), answers.subList(0, 2));
        await(() -> false, DURATION + 500);
        assertTrue(!answers.toString().contains("\"index\":3") && answers.get(answers.size() - 1).equals(answers.get(1)));
        assertFalse(answers.contains(answer(true, 2, 2)));
        assertEquals(3, sim.pages().size());

        // and on the first label of a defined batch: that label is not reported as printed
        answers.clear();
        sim.set(json("{fault:3}"));
        JSONObject label = json("{paper:{width:15,height:10,duration:" + DURATION + "},printBeans:["
                + "{model:[{type:1,contentValue:'X',x:1,y:1,width:13,height:5,scale:3}]}]}");
        module.printByDefine(label, collect());
        await(() -> false, DURATION + 500);
        assertEquals(Arrays.asList(answer(false, 1, 3)), answers);
        // the next batch's report carries no code of the earlier fault
        module.printByDefine(label, collect());
        assertTrue(await(() -> answers.size() == 2, DURATION + 3000));
        assertEquals(answer(true, 1, -1), answers.get(1));
    }

    @Test
    public void aBatchThatFailsOnItsOwnReportsItAndTheNextBatchPrints() {
        connect("{type:3}");
        String paper = "{paper:{width:15,height:10,duration:300}";
        String label = ",printBeans:[{model:[{type:1,contentValue:'A',x:1,y:1,width:13,height:5,scale:3}]}]}";
        module.printByDefine(json(paper + label), collect());
        assertTrue(await(() -> answers.size() == 1, 3000));
        // no labels: the batch's worker fails before its first one
        module.printByDefine(json(paper + "}"), collect());
        assertTrue(await(() -> answers.size() == 2, 3000));
        module.printByDefine(json(paper + label), collect());
        assertTrue(await(() -> answers.size() == 3, 3000));
        assertEquals(Arrays.asList(answer(true, 1, -1), answer(false, 0, -1), answer(true, 1, -1)), answers);
    }

    /** PrintJobController and PagePrinter both turn pages by 90°, 180° and 270° and print them. */
    @Test
    public void bothHandlersTurnPagesAndPrintCopiesAtTheDensityAsked() {
        for (int type : new int[]{3, 6}) {
            PrinterManager pm = sdk("{type:" + type + "}");
            for (int i = 0; i < 4; i++) {
                int r = 90 * i;
                // a 20 x 12 mm page: 160 x 96 dots, the side across the head capped at 15 mm (120 dots)
                Job job = print(pm, 20, 12, r, 3, 2, 4 + i, 1);
                String at = type + "/" + r;
                assertEquals(at, "[done]", outcome(job));
                assertTrue(at, job.progress == 2 && pm.endJob() && pm.getPrinterDensity() == 4 + i);
                // as the head takes it (a quarter-turned page has a row per dot of its width), turned clockwise
                Bitmap label = page(i + 1);
                int w = label.getWidth();
                int h = label.getHeight();
                assertEquals(at, r % 180 == 0 ? "120x96" : "96x160", w + "x" + h);
                int x = r == 90 || r == 180 ? w - 24 : 0;
                int y = r >= 180 ? h - 24 : 0;
                assertEquals(at, 24 * 24 * 2, dark(label, x, y, x + 24, y + 24) + dark(label, 0, 0, w, h));
            }
        }
    }

    @Test
    public void marginsBlankTheirSidesOfTheTurnedPageAndMustFit() {
        PrinterManager pm = sdk("{type:3}");
        // a black 15 x 10 mm page (120 x 80 dots), margins left 2, top 1, right 0, bottom 3 mm, at 90°:
        // the left margin at the top, the top one on the right, the bottom one on the left
        print(pm, 15, 10, 90, 40, 1, 3, 1, 2, 1, 0, 3);
        Bitmap label = page(1);
        int inside = (120 - 16) * (80 - 8 - 24);
        assertEquals(inside, dark(label, 24, 16, 72, 120));
        assertEquals(inside, dark(label, 0, 0, label.getWidth(), label.getHeight()));
        // 8 + 8 mm of margins across a 15 mm page
        assertEquals("[24]", outcome(print(pm, 15, 10, 0, 3, 1, 3, 1, 8, 0, 8, 0)));
    }

    /** PagePrinter blanks each margin on its own side, as PrintJobController does. */
    @Test
    public void pagePrinterBlanksEachMarginOnItsSide() {
        PrinterManager pm = sdk("{type:6}");
        // a black 15 x 10 mm page (120 x 80 dots), margins left 2, top 1, right 0, bottom 3 mm
        print(pm, 15, 10, 0, 40, 1, 3, 1, 2, 1, 0, 3);
        Bitmap label = page(1);
        int inside = (120 - 16) * (80 - 8 - 24);
        assertEquals(inside, dark(label, 16, 8, 120, 56));
        assertEquals(inside, dark(label, 0, 0, label.getWidth(), label.getHeight()));
    }

    @Test
    public void submitReportsWhyAPageCannotPrint() {
        Job none = new Job();
        new PrinterManager(NO_EVENTS).submitPrint(1, 1, 3, none);
        assertEquals(Arrays.asList("17"), none.events);
        PrinterManager pm = sdk("{type:3}");
        // no page ended since the handler was made
        assertEquals("[5]", outcome(print(pm, 15, 10, 0, 0, 1, 3, 1)));
        String[] faults = {"{refuse:'start'}", "{refuse:'pageHeight'}", "{fault:4}", "{busy:true}"};
        String[] codes = {"[8]", "[16]", "[4]", "[22]"};
        for (int i = 0; i < faults.length; i++) {
            sim.set(json(faults[i]));
            assertEquals(faults[i], codes[i], outcome(print(pm, 15, 10, 0, 3, 1, 3, 1)));
        }
        SimulatedBluetooth.printer("00:11:22:33:44:63").setPowered(false);
        assertEquals("[19]", outcome(print(pm, 15, 10, 0, 3, 1, 3, 1)));

        pm = sdk("{type:2,firmwareVersion:'1.0',rfid:{uuid:'0a',allMetres:10,usedMetres:10}}");
        // a used-up tag is reported and the page still prints, without the density asked
        assertEquals("[25, done]", outcome(print(pm, 15, 10, 0, 3, 1, 6, 1)));
        assertTrue(pm.endJob());
        assertEquals(3, pm.getPrinterDensity());
        // transparent paper needs firmware 1.1 on type 2
        assertEquals("[25, 21]", outcome(print(pm, 15, 10, 0, 3, 1, 6, 5)));
    }

    @Test
    public void cancelJobStopsARunningJobAndTheNextOnePrints() {
        PrinterManager pm = sdk("{type:3}");
        Job job = print(pm, 15, 10, 0, 3, 20, 3, 1);
        assertTrue(await(() -> job.progress >= 1, 5000));
        assertTrue(pm.cancelJob());
        assertEquals(1, sim.received(DataGenerator.CANCEL));
        await(() -> false, 300);
        assertTrue(job.events.isEmpty() && job.progress < 20);
        assertEquals("[done]", outcome(print(pm, 15, 10, 0, 3, 1, 3, 1)));
    }

    /** Types 99 and 199 lay pages out with mmToDots. */
    @Test
    public void mmToDotsRoundsUpAtThePrintersResolution() {
        PrinterManager pm = new PrinterManager(NO_EVENTS);
        assertEquals(243, pm.mmToDots(30.3));
        PrinterManager.dotsPerMm = 12;
        assertEquals(364, pm.mmToDots(30.3));
    }

    /** A bonded stream printer, connected through the page. */
    private void connect(String options) {
        module.connectDevice(json("{address:'" + addPrinter(options) + "'}"), null);
        assertTrue(PrinterManager.connected);
    }

    private PrinterManager sdk(String options) {
        PrinterManager pm = new PrinterManager(NO_EVENTS);
        assertEquals(0, pm.connect(RuntimeEnvironment.getApplication(), addPrinter(options), 0));
        return pm;
    }

    /** A bonded stream printer; its address ends in its type. */
    private String addPrinter(String options) {
        sim = new StreamPrinterSimulator(json(options));
        String mac = "00:11:22:33:44:6" + json(options).getIntValue("type");
        SimulatedBluetooth.addPrinter("LP", mac, true, SimulatedBluetooth.PRINTER_CLASS, sim);
        return mac;
    }

    /** A page as JCAPI draws it: a filled square (side mm; 0: no endPage) at the top left; margins l, t, r, b. */
    private static Job print(PrinterManager pm, double width, double height, int rotation, double side, int copies,
                             int density, int paperType, double... margins) {
        double[] m = margins.length == 4 ? margins : new double[4];
        pm.startPage(width, height, rotation, m[0], m[1], m[2], m[3]);
        PrintOperations handler = PrinterManager.printerDelegate.getPrintJobHandler();
        handler.startPage(pm.canvas, pm.rotation);
        if (side > 0) {
            handler.drawRectangle(pm.canvas, 0, 0, side, side, 0.5, 0, CommonDraw.FILL);
            handler.endPage(pm.rotation);
        }
        Job job = new Job();
        pm.submitPrint(copies, paperType, density, job);
        return job;
    }

    /** The job's reports once it ended (25, a used-up RFID tag, lets it go on). */
    private static String outcome(Job job) {
        assertTrue(await(() -> job.events.stream().anyMatch(e -> !e.equals("25")), 5000));
        await(() -> false, 100);
        return job.events.toString();
    }

    private Bitmap page(int n) {
        assertTrue("page " + n, await(() -> sim.pages().size() >= n, 5000));
        return sim.pages().get(n - 1);
    }

    /** Black dots in [x0, x1) x [y0, y1). */
    private static int dark(Bitmap label, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                count += label.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    private static JSONObject answer(boolean printed, int index, int code) {
        return json("{isPrintSuccess:" + printed + ",index:" + index + ",errorCode:" + code + "}");
    }

    private JSCallback collect() {
        return proxy(JSCallback.class, (p, method, args) -> answers.add(args[0]));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A job's reports: abnormal codes, "done" and "timeout" in order, and the last page number. */
    private static final class Job implements PrintCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile int progress;

        public void onPrintPageCompleted() {
            events.add("done");
        }

        public void onAbnormalResponse(int code) {
            events.add(String.valueOf(code));
        }

        public void onPageNumberReceivingTimeout() {
            events.add("timeout");
        }

        public void onPrintProgress(int page) {
            progress = page;
        }

        public void onRibbonUsed(double usedMetres) {
        }
    }
}
