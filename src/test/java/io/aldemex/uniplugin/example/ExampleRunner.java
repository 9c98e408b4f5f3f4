/*
 * Runs a script of text commands against LpApiModule under Robolectric, printing what comes back.
 * run reads each non-comment line, splits it into a verb and a rest, and hands both to execute.
 * Setup verbs fill the printers map and SimulatedBluetooth; view adds a laid-out component; call,
 * sdk and api invoke a module, PrinterManager or JCAPI method found by reflection. Those
 * invocations run on a separate JSBridge HandlerThread while the calling thread keeps pumping the
 * main looper through idle, which also advances Robolectric's clock by real time and prints new
 * Toasts. run must set activity, module and jsThread before execute is used.
 */
package io.aldemex.uniplugin.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.melbebex.www.jcprintersdk.JCAPI;
import com.melbebex.www.jcprintersdk.PrinterManager;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.component.WXComponent;

import io.aldemex.uniplugin.LpApiModule;
import io.aldemex.uniplugin.stubs.bluetooth.PrintedLabels;
import io.aldemex.uniplugin.stubs.bluetooth.PrinterSimulator;
import io.aldemex.uniplugin.stubs.bluetooth.SimulatedBluetooth;
import io.aldemex.uniplugin.stubs.bluetooth.WifiPrinterSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for trying the plugin: hands an Activity to LpApiModule through a
 * WXSDKInstance and runs the script named by -Dscript line by line, printing every JS callback
 * payload, Toast and SDK callback. Not part of the test suite. Script lines (# starts a comment):
 * <pre>
 * printer {"family":"stream","name":"LP-3","mac":"00:11:22:33:44:55","bonded":true,"class":1664,...}
 * printer-set {"mac":"00:11:22:33:44:55", ...}   steer a simulated printer (cover, fault, ...)
 * wifi-printer {"name":"LP-W","type":3}        a WiFi printer on 127.0.0.1 (printer-set with "mac":"127.0.0.1")
 * power {"mac":"00:11:22:33:44:55","on":false}   switch a simulated printer off or on
 * bluetooth {"on":false}                         switch the phone's Bluetooth
 * view {"ref":"label","text":"Hello","width":320,"height":120}   a page component to print
 * call connectDevice [{"address":"00:11:22:33:44:55"}]          a @JSMethod with its JSON arguments
 * sdk getPrinterDensity []                       a method of JCAPI's PrinterManager ("app" stands for the Application)
 * api drawText ["Hi",2,2,30,8,4,0,1.0,0,0,1,true,null]   a JCAPI method, as JCUtils calls them
 * resume | destroy                               the page's life cycle
 * wait 1500                                      let time pass, in ms
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Maps the script's "family" value to a simulator class's simple name. An unknown family gives
     * null, so the printer command builds a class name ending in "null", which no class can have,
     * and Class.forName throws.
     */
    private static final Map<String, String> FAMILIES = new HashMap<>();

    static {
        FAMILIES.put("stream", "StreamPrinterSimulator");
        FAMILIES.put("text", "TextCommandPrinterSimulator");
        FAMILIES.put("engine", "EnginePrinterSimulator");
        FAMILIES.put("socket", "SocketPrinterSimulator");
    }

    private final Map<String, PrinterSimulator> printers = new HashMap<>();
    private Activity activity;
    private LpApiModule module;
    private Handler jsThread;
    /**
     * How many shown Toasts are already printed; idle prints only those from this index on, so
     * each Toast appears once.
     */
    private int toastsShown;
    /**
     * ShadowToast's private text field, made accessible in run and read in idle.
     */
    private Field toastText;
    /**
     * System.nanoTime of the last clock advance; idle moves Robolectric's clock forward by the gap
     * since then. It starts when the runner is constructed.
     */
    private long lastTick = System.nanoTime();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        // Without a script nothing is set up: usage is printed and the test returns, passing.
        if (script == null || script.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=ExampleRunner -Dscript=<file>");
            return;
        }
        // Clears simulated Bluetooth state, so only the printers this script adds exist.
        SimulatedBluetooth.reset();
        toastText = ShadowToast.class.getDeclaredField("text");
        toastText.setAccessible(true);
        // setup() takes the Activity through create, start and resume, so addContentView works on
        // it later.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new LpApiModule();
        module.setWXSDKInstance(new WXSDKInstance(activity));
        // Its looper runs every reflective call made through onJsThread; posts are handled one at
        // a time, in order.
        HandlerThread thread = new HandlerThread("JSBridge");
        thread.start();
        jsThread = new Handler(thread.getLooper());
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The verb is the text before the first space, e.g. "wait 1500" gives verb "wait" and
            // rest "1500"; "resume" has no space and gives rest "".
            int space = line.indexOf(' ');
            String verb = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            execute(verb, rest);
            // idle(0) makes one pass without sleeping, delivering main-looper work and Toasts
            // caused by this command before the next line runs.
            idle(0);
        }
        // A final 200 ms lets delayed callbacks and Toasts arrive before the test ends.
        idle(200);
    }

    private void execute(String verb, String rest) throws Exception {
        switch (verb) {
            case "printer": {
                JSONObject options = JSON.parseObject(rest);
                String family = FAMILIES.get(options.getString("family"));
                // The simulator class must have a public constructor taking the whole options
                // object.
                PrinterSimulator simulator = (PrinterSimulator) Class.forName("io.aldemex.uniplugin.stubs.bluetooth." + family)
                        .getConstructor(JSONObject.class).newInstance(options);
                String mac = options.getString("mac");
                printers.put(mac, simulator);
                // A missing "bonded" reads as false and a missing "class" falls back to
                // SimulatedBluetooth.PRINTER_CLASS.
                SimulatedBluetooth.addPrinter(options.getString("name"), mac, options.getBooleanValue("bonded"),
                        options.containsKey("class") ? options.getIntValue("class") : SimulatedBluetooth.PRINTER_CLASS, simulator);
                break;
            }
            case "wifi-printer":
                // The WiFi simulator is only kept in the map, not added to SimulatedBluetooth; a
                // second wifi-printer line replaces the first.
                printers.put("127.0.0.1", new WifiPrinterSimulator(JSON.parseObject(rest)));
                break;
            case "printer-set": {
                JSONObject changes = JSON.parseObject(rest);
                PrinterSimulator simulator = printers.get(changes.getString("mac"));
                // set(JSONObject) is looked up on the simulator's runtime class. A mac with no
                // simulator leaves simulator null, and the call throws NullPointerException.
                simulator.getClass().getMethod("set", JSONObject.class).invoke(simulator, changes);
                break;
            }
            case "power": {
                JSONObject options = JSON.parseObject(rest);
                // Power goes through SimulatedBluetooth's record for that MAC, not through the
                // printers map.
                SimulatedBluetooth.printer(options.getString("mac")).setPowered(options.getBooleanValue("on"));
                break;
            }
            case "bluetooth":
                SimulatedBluetooth.setEnabled(JSON.parseObject(rest).getBooleanValue("on"));
                break;
            case "view":
                addView(JSON.parseObject(rest));
                break;
            case "call":
                callModule(rest);
                break;
            case "sdk":
                callSdk(rest);
                break;
            case "api":
                callApi(rest);
                break;
            case "resume":
                module.onActivityResume();
                break;
            case "destroy":
                module.onActivityDestroy();
                break;
            case "wait":
                idle(Long.parseLong(rest));
                break;
            default:
                // An unknown verb is only reported; the script goes on with its next line.
                System.out.println("unknown command: " + verb);
        }
    }

    private void addView(JSONObject options) {
        TextView view = new TextView(activity);
        view.setText(options.getString("text"));
        // setTextSize(float) takes scaled pixels; 32 is used when the options give none.
        view.setTextSize(options.containsKey("textSize") ? options.getFloatValue("textSize") : 32);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        // A missing width or height reads as 0.
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        activity.addContentView(view, new FrameLayout.LayoutParams(width, height));
        // Measuring and laying out by hand gives the view its exact size at once, since no layout
        // pass is run before the module may draw it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // The component is registered under "ref", the name the module's methods use to find it.
        module.registerComponent(options.getString("ref"), new WXComponent<>(view));
    }

    private void callModule(String rest) throws Exception {
        int space = rest.indexOf(' ');
        String name = space < 0 ? rest : rest.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(rest.substring(space + 1));
        // The first public @JSMethod with this name is used; overloads are not told apart.
        for (Method method : LpApiModule.class.getMethods()) {
            JSMethod jsMethod = method.getAnnotation(JSMethod.class);
            if (jsMethod == null || !method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are matched by parameter position, so a JSCallback still uses an
                // index: for (JSONObject, JSCallback) only args[0] is read. Missing arguments are
                // passed as null.
                values[i] = types[i] == JSCallback.class ? jsCallback(name)
                        : i < args.size() ? TypeUtils.cast(args.get(i), types[i], null) : null;
            }
            // The host runs uiThread methods on the main thread and the others on its JS thread.
            Object result = jsMethod.uiThread() ? method.invoke(module, values) : onJsThread(method, module, values);
            // Void methods report through their callbacks instead.
            if (method.getReturnType() != void.class) {
                System.out.println("[" + name + "] returned " + result);
            }
            return;
        }
        System.out.println("no @JSMethod named " + name);
    }

    /**
     * The PrinterManager behind JCAPI, so that the plugin and the script share one printer.
     */
    private void callSdk(String rest) throws Exception {
        Field manager = JCAPI.class.getDeclaredField("pm");
        manager.setAccessible(true);
        PrinterManager sdk = (PrinterManager) manager.get(api());
        // Passing this PrinterManager's endJob makes a completed page end the job on the same
        // object the call was made on.
        callByName(sdk, rest, sdk::endJob);
    }

    private void callApi(String rest) throws Exception {
        JCAPI api = api();
        callByName(api, rest, api::endJob);
    }

    /**
     * JCAPI is one instance per process; it is made here, with a printing callback, only when the
     * page has not made it yet.
     */
    private static JCAPI api() throws Exception {
        Field instance = JCAPI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // getInstance runs only when the static field is still null, so a JCAPI made earlier by
        // the page keeps its own callback.
        return instance.get(null) != null ? (JCAPI) instance.get(null) : JCAPI.getInstance(sdkCallback());
    }

    private void callByName(Object target, String rest, Runnable endJob) throws Exception {
        int space = rest.indexOf(' ');
        String name = space < 0 ? rest : rest.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(rest.substring(space + 1));
        for (Method method : target.getClass().getMethods()) {
            // Unlike callModule, the argument count must equal the parameter count, so the script
            // writes a placeholder, such as "app", where the runner fills in a Context or callback
            // itself.
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Any Context parameter gets the Application, whatever the script put at that
                // position.
                if (Context.class.isAssignableFrom(types[i])) {
                    values[i] = activity.getApplication();
                } else if (types[i] == PrintCallback.class) {
                    values[i] = printCallback(endJob);
                } else if (types[i] == Callback.class) {
                    values[i] = sdkCallback();
                } else {
                    // Other values are converted by fastjson's TypeUtils to the parameter type,
                    // e.g. 1.0 to a double or true to a boolean.
                    values[i] = TypeUtils.cast(args.get(i), types[i], null);
                }
            }
            Object result = onJsThread(method, target, values);
            // A Bitmap result is kept through PrintedLabels under "sdk-" plus the method name,
            // e.g. "sdk-generateLabelJson".
            if (result instanceof Bitmap) {
                PrintedLabels.save("sdk-" + name, (Bitmap) result);
            } else if (result instanceof List) {
                // Every element of a List result is cast to PrinterDevice.
                for (Object device : (List<?>) result) {
                    System.out.println("[sdk " + name + "] found " + ((PrinterDevice) device).getDeviceName());
                }
            } else if (method.getReturnType() != void.class) {
                System.out.println("[sdk " + name + "] returned " + result);
            }
            return;
        }
        System.out.println("no method " + name + " with " + args.size() + " arguments");
    }

    /**
     * Runs a call on the JS thread while the main looper keeps delivering broadcasts and posts.
     */
    private Object onJsThread(Method method, Object target, Object[] values) throws Exception {
        // One-element arrays carry the result and error out of the lambda, which may capture only
        // effectively final locals.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        jsThread.post(() -> {
            try {
                result[0] = method.invoke(target, values);
            } catch (Exception e) {
                error[0] = e;
            }
            done.countDown();
        });
        // Polling with idle(5) instead of done.await() keeps the main looper running, so a call
        // that waits for broadcasts or main-thread posts can still finish.
        while (done.getCount() > 0) {
            idle(5);
        }
        if (error[0] != null) {
            // method.invoke wraps the method's own exceptions in InvocationTargetException, so
            // that wrapper is what the caller sees.
            throw error[0];
        }
        return result[0];
    }

    /**
     * Delivers what is due on the main looper, for at least the given time, and prints new
     * Toasts.
     */
    private void idle(long millis) throws Exception {
        // The do-while makes at least one pass; with millis 0, end is already reached after it, so
        // idle(0) never sleeps.
        long end = System.currentTimeMillis() + millis;
        do {
            // Robolectric's clock moves only when told: it follows real time here, so that timers
            // and delayed messages of the SDK's own threads fire.
            long now = System.nanoTime();
            // Advancing by the real gap, e.g. 7 ms elapsed since the last pass moves the clock 7
            // ms, makes due delayed messages runnable on the next idle().
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - lastTick));
            lastTick = now;
            // Runs every main-looper task that is due at the current clock time.
            shadowOf(Looper.getMainLooper()).idle();
            List<Toast> toasts = shadowOf((Application) activity.getApplication()).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                System.out.println("[toast] " + toastText.get(shadowOf(toasts.get(toastsShown))));
            }
            // With millis above 0 each pass sleeps 5 ms, so idle(20) makes about four passes
            // before the deadline.
            if (millis > 0) {
                Thread.sleep(5);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Prints each payload as JSON under the method's name; invokeAndKeepAlive prints the same way,
     * so repeated callbacks all show.
     */
    private JSCallback jsCallback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("[" + name + " callback] " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Static so that the static api() can hand it to JCAPI.getInstance; each event prints its name
     * and values.
     */
    private static Callback sdkCallback() {
        return new Callback() {
            @Override
            public void onConnectSuccess(String address, int connectionType) {
                System.out.println("[sdk callback] onConnectSuccess " + address + " " + connectionType);
            }

            @Override
            public void onDisConnect() {
                System.out.println("[sdk callback] onDisConnect");
            }

            @Override
            public void onHeartDisConnect() {
                System.out.println("[sdk callback] onHeartDisConnect");
            }

            @Override
            public void onPrinterIsFree(int isFree) {
                System.out.println("[sdk callback] onPrinterIsFree " + isFree);
            }

            @Override
            public void onCoverStatus(int coverStatus) {
                System.out.println("[sdk callback] onCoverStatus " + coverStatus);
            }

            @Override
            public void onElectricityChange(int powerLevel) {
                System.out.println("[sdk callback] onElectricityChange " + powerLevel);
            }

            @Override
            public void onPaperStatus(int paperStatus) {
                System.out.println("[sdk callback] onPaperStatus " + paperStatus);
            }
        };
    }

    /**
     * Each completed page prints and then runs endJob, so every page ends the current job; the
     * other events only print.
     */
    private PrintCallback printCallback(Runnable endJob) {
        return new PrintCallback() {
            @Override
            public void onPrintPageCompleted() {
                System.out.println("[sdk print] onPrintPageCompleted");
                endJob.run();
            }

            @Override
            public void onAbnormalResponse(int code) {
                System.out.println("[sdk print] onAbnormalResponse " + code);
            }

            @Override
            public void onPageNumberReceivingTimeout() {
                System.out.println("[sdk print] onPageNumberReceivingTimeout");
            }

            @Override
            public void onPrintProgress(int progress) {
                System.out.println("[sdk print] onPrintProgress " + progress);
            }

            @Override
            public void onRibbonUsed(double usedMetres) {
                System.out.println("[sdk print] onRibbonUsed " + usedMetres);
            }
        };
    }
}
