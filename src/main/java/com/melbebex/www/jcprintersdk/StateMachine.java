package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hierarchical state machine. States are bit patterns: a state's parent clears its lowest
 * non-zero nibble (0x20110100 -> 0x20110000 -> 0x20100000 -> 0x20000000), the root is 0.
 * <ul>
 * <li>Ordinary events go to the current state's handler, then to its parents, until one returns
 * non-zero (0 not handled, 1 handled, 2 defer, 3 accepted, 4 rejected); then onUnhandled.</li>
 * <li>ENTER and EXIT go to one state only.</li>
 * <li>transition exits from the current state up to the lowest common ancestor and enters down
 * to the target, with the same arg and obj; a transition to the current state or one of its
 * parents exits and enters that state again. A transition started by a handler ends the one in
 * progress. transition(0) exits every state.</li>
 * <li>Timeout, timer and posted events arrive through the creating thread's Looper.</li>
 * </ul>
 */
public abstract class StateMachine {
    public static final int EVENT_ENTER = 2130706673;
    public static final int EVENT_EXIT = 2130706674;
    public static final int EVENT_TIMEOUT = 2130706675;
    public static final int EVENT_TIMER = 2130706676;
    public static final int EVENT_DELAYED = 2130706677;

    /** Current (innermost) state. */
    public int state = 0;
    /** Free for the owner's use. */
    public int param;
    public final String name;
    private final BasePrinter owner;
    private final Handler handler;
    /** Marks events posted by postEvent, so cancelEvents leaves the timers alone. */
    private final Object eventToken = new Object();
    private int transitions = 0;

    protected StateMachine(BasePrinter owner, String name, Looper looper) {
        this.owner = owner;
        this.name = name;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg.what, 0, null);
            }
        };
    }

    /** A machine on the calling thread's Looper. */
    protected StateMachine(BasePrinter owner, String name) {
        this(owner, name, Looper.myLooper());
    }

    /** Handler of one state. */
    protected abstract int onEvent(int state, int event, int arg, Object obj);

    /** Called when no state took an ordinary event. */
    protected int onUnhandled(int event, int arg, Object obj) {
        return 0;
    }

    /**
     * Mask over every nibble down to and including the state's lowest non-zero one, for example
     * 0x08000000 -> 0xFF000000.
     */
    public static int stateMask(int state) {
        if (state == 0) {
            return 0;
        }
        return -1 << (Integer.numberOfTrailingZeros(state) & ~3);
    }

    public static int parentOf(int state) {
        return state & stateMask(state) << 4;
    }

    private static boolean isAncestorOrSelf(int ancestor, int state) {
        for (int s = state; ; s = parentOf(s)) {
            if (s == ancestor) {
                return true;
            }
            if (s == 0) {
                return false;
            }
        }
    }

    public void transition(int target) {
        transition(target, 0, null);
    }

    public void transition(int target, int arg) {
        transition(target, arg, null);
    }

    public void transition(int target, int arg, Object obj) {
        int id = ++transitions;
        int top = target;
        while (!isAncestorOrSelf(top, state)) {
            top = parentOf(top);
        }
        if (top == target && target != 0) {
            top = parentOf(target);
        }
        for (int s = state; s != top; s = parentOf(s)) {
            state = s;
            onEvent(s, EVENT_EXIT, arg, obj);
            state = parentOf(s);
            if (transitions != id) {
                return;
            }
        }
        int depth = 0;
        for (int s = target; s != top; s = parentOf(s)) {
            depth++;
        }
        for (int level = depth - 1; level >= 0; level--) {
            int s = target;
            for (int up = 0; up < level; up++) {
                s = parentOf(s);
            }
            state = s;
            onEvent(s, EVENT_ENTER, arg, obj);
            if (transitions != id) {
                return;
            }
        }
    }

    public int dispatch(int event) {
        return dispatch(event, 0, null);
    }

    /** Synchronous; the first non-zero handler result, else onUnhandled's. */
    public int dispatch(int event, int arg, Object obj) {
        for (int s = state; s != 0; s = parentOf(s)) {
            int result = onEvent(s, event, arg, obj);
            if (result != 0) {
                return result;
            }
        }
        return onUnhandled(event, arg, obj);
    }

    /** EVENT_TIMEOUT after ms; a new call replaces the pending one. */
    public void startTimeout(long ms) {
        handler.removeMessages(EVENT_TIMEOUT);
        handler.sendEmptyMessageDelayed(EVENT_TIMEOUT, ms);
    }

    public void stopTimeout() {
        handler.removeMessages(EVENT_TIMEOUT);
    }

    /** EVENT_TIMER after ms; a new call replaces the pending one. */
    public void startTimer(long ms) {
        handler.removeMessages(EVENT_TIMER);
        handler.sendEmptyMessageDelayed(EVENT_TIMER, ms);
    }

    public void stopTimer() {
        handler.removeMessages(EVENT_TIMER);
    }

    /** Dispatches code after ms. */
    public void postEvent(int code, long ms) {
        handler.sendMessageDelayed(handler.obtainMessage(code, eventToken), ms);
    }

    /** Whether code is pending, as a posted event or a running timeout or timer. */
    public boolean hasEvent(int code) {
        return handler.hasMessages(code);
    }

    /** Drops the events of postEvent. */
    public void cancelEvents() {
        handler.removeCallbacksAndMessages(eventToken);
    }

    /** Runs r on this machine's thread. */
    public void postTask(Runnable r) {
        handler.post(r);
    }

    /** Asynchronous: the event goes through the owner's worker queue. */
    public void post(int event, int arg, Object obj) {
        owner.postMessage(event, arg, obj);
    }

    /** Same as post. */
    public void sendMessage(int event, int arg, Object obj) {
        owner.postMessage(event, arg, obj);
    }
}
