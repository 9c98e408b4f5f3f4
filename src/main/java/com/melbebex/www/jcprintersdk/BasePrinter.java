package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the type-99 engine classes. It offers two things:
 * <ul>
 * <li>a worker thread with a Looper (run, postMessage, handleMessage2), used by
 * BluetoothPrinter;</li>
 * <li>an own state machine (setState, onMessage, timers, sendMessage), used by the BLE link,
 * built only by the BasePrinter(String) constructor.</li>
 * </ul>
 */
public abstract class BasePrinter implements Runnable {
    /** Guards the subclasses' shared fields; also signalled once the worker is up. */
    public final WaitLock lock = new WaitLock();
    /** Handler of the worker thread; null unless the worker is looping. */
    public volatile Handler workerHandler;
    /** Step counter of the BLE MTU negotiation. */
    public int stepIndex;
    private final StateMachine machine;

    public BasePrinter() {
        this.machine = null;
    }

    /**
     * Builds the own state machine on the calling thread's Looper, or on a new HandlerThread
     * named name when the calling thread has none.
     */
    public BasePrinter(String name) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            looper = thread.getLooper();
        }
        this.machine = new StateMachine(this, name, looper) {
            @Override
            protected int onEvent(int state, int event, int arg, Object obj) {
                return onMessage(state, event, arg, obj);
            }
        };
    }

    // ---- Worker thread ----

    @Override
    public void run() {
        Looper.prepare();
        Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return handleMessage2(msg);
            }
        });
        synchronized (lock) {
            workerHandler = handler;
        }
        onStart();
        lock.signalAll();
        Looper.loop();
        cleanup();
    }

    /** Runs on the worker before it takes messages. */
    public void onStart() {
    }

    /** Runs on the worker after its loop ended. */
    public void cleanup() {
        synchronized (lock) {
            workerHandler = null;
        }
    }

    /** Ends the worker once the messages already posted have run. */
    public void close() {
        Handler handler = workerHandler;
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
    }

    public void prepareClose() {
    }

    public boolean isOpen() {
        return workerHandler != null;
    }

    public boolean handleMessage2(Message message) {
        return false;
    }

    public boolean postMessage(int what) {
        return postMessage(what, 0, null);
    }

    public boolean postMessage(int what, Object obj) {
        return postMessage(what, 0, obj);
    }

    public boolean postMessage(int what, int arg1) {
        return postMessage(what, arg1, null);
    }

    /** False when the worker is not running. */
    public boolean postMessage(int what, int arg1, Object obj) {
        Handler handler = workerHandler;
        if (handler == null) {
            return false;
        }
        return handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
    }

    /** Queues message (a kept copy) on the worker again. */
    public boolean sendMessage(Message message) {
        Handler handler = workerHandler;
        if (handler == null) {
            return false;
        }
        return handler.sendMessage(message);
    }

    public boolean postDelayed(Runnable r, long ms) {
        Handler handler = workerHandler;
        return handler != null && handler.postDelayed(r, ms);
    }

    public void removeCallbacks(Runnable r) {
        Handler handler = workerHandler;
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    // ---- Own state machine ----

    /** Handler of every state of the own machine, called from the innermost state outwards. */
    public int onMessage(int state, int command, int param0, Object param1) {
        return 0;
    }

    public void setState(int state) {
        machine.transition(state);
    }

    public void startTimeout(long ms) {
        machine.startTimeout(ms);
    }

    public void stopTimeout() {
        machine.stopTimeout();
    }

    public void startTimer(long ms) {
        machine.startTimer(ms);
    }

    public void stopTimer() {
        machine.stopTimer();
    }

    /** Delivers command later. */
    public void postMessageDelayed(int command, long ms) {
        machine.postEvent(command, ms);
    }

    public void removeDelayedMessage() {
        machine.cancelEvents();
    }

    /** Synchronous dispatch; the handler's result, 0 when no state took it. */
    public int sendMessage(int command, int param0, Object param1) {
        return machine.dispatch(command, param0, param1);
    }

    /** Runs r on the own machine's thread; callable from any thread. */
    public void postTask(Runnable r) {
        machine.postTask(r);
    }

    /** Stops the timers, drops delayed messages and returns to 16777216. */
    public void resetState() {
        machine.stopTimeout();
        machine.stopTimer();
        machine.cancelEvents();
        machine.transition(16777216);
    }

    // ---- GATT callback work, run on the own machine's thread ----

    public class ConnectionStateTask implements Runnable {
        private final int status;
        private final int newState;

        public ConnectionStateTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status, int newState) {
            this.status = status;
            this.newState = newState;
        }

        @Override
        public void run() {
            if (sendMessage(1, newState, status) == 0 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(16777216);
            }
        }
    }

    public class ServicesDiscoveredTask implements Runnable {
        private final int status;

        public ServicesDiscoveredTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status) {
            this.status = status;
        }

        @Override
        public void run() {
            sendMessage(2, status, null);
        }
    }

    public class RssiReadTask implements Runnable {
        private final int status;
        private final int rssi;

        public RssiReadTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status, int rssi) {
            this.status = status;
            this.rssi = rssi;
        }

        @Override
        public void run() {
            sendMessage(5, status, Integer.valueOf(rssi));
        }
    }

    public class MtuChangedTask implements Runnable {
        private final int status;
        private final int mtu;

        public MtuChangedTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status, int mtu) {
            this.status = status;
            this.mtu = mtu;
        }

        @Override
        public void run() {
            sendMessage(4, status, Integer.valueOf(mtu));
        }
    }

    public class DescriptorWriteTask implements Runnable {
        private final int status;

        public DescriptorWriteTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status) {
            this.status = status;
        }

        @Override
        public void run() {
            sendMessage(3, status, null);
        }
    }

    public class CharacteristicWriteTask implements Runnable {
        private final int status;

        public CharacteristicWriteTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, int status) {
            this.status = status;
        }

        @Override
        public void run() {
            sendMessage(257, status, null);
        }
    }

    public class CharacteristicChangedTask implements Runnable {
        private final byte[] value;

        public CharacteristicChangedTask(BluetoothBlePrinter.GattCallback cb, BluetoothGatt gatt, byte[] value) {
            this.value = value;
        }

        @Override
        public void run() {
            sendMessage(258, 0, value);
        }
    }
}
