/*
 * Checks the hierarchical state machine by subclassing it with handlers that append "state event
 * [arg obj]" lines to a shared log and answer from the results table, while the nested table lets
 * a handler start a transition of its own. Each test drives transitions, dispatches or looper
 * time, then drains the log with taken() and compares the order of handler calls. The tests read a
 * state's ancestors from its hex digits: 0x20110100 has the ancestors 0x20110000, 0x20100000 and
 * 0x20000000.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hierarchy rules the engine's machines rely on, on a machine whose handlers log
 * "state event [arg obj]" and answer from a table.
 */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    /**
     * Handler calls in order, appended by onEvent and onUnhandled and drained by taken().
     */
    private final List<String> log = new ArrayList<>();
    /** Handler result per "state event"; 0 when absent. */
    private final Map<String, Integer> results = new HashMap<>();
    /** Transition a handler starts, per "state event". */
    private final Map<String, Integer> nested = new HashMap<>();

    /**
     * Built on the main looper, so timeouts, timers and posted events run only when a test idles
     * that looper's shadow.
     */
    private final StateMachine fsm = new StateMachine(null, "test", Looper.getMainLooper()) {
        @Override
        protected int onEvent(int state, int event, int arg, Object obj) {
            // The key is the hex state plus the event name, e.g. "20110100 100", and it indexes
            // both tables; hex drops leading zeros, so 0x02000000 logs as 2000000.
            String key = Integer.toHexString(state) + " " + name(event);
            log.add(key + (obj == null ? "" : " " + arg + " " + obj));
            // remove makes a nested transition fire on the first matching call only, so later
            // calls with the same key cannot start it again.
            Integer target = nested.remove(key);
            if (target != null) {
                transition(target);
            }
            // An absent entry answers 0, which the dispatch test shows counts as not handled: the
            // event then goes on to the parent level.
            Integer result = results.get(key);
            return result == null ? 0 : result;
        }

        @Override
        protected int onUnhandled(int event, int arg, Object obj) {
            // Reached only after the top level also answers 0; this 0 is what dispatch then
            // returns.
            log.add("unhandled " + name(event));
            return 0;
        }
    };

    /**
     * Reserved events get readable names, and any other event is logged in hex.
     */
    private static String name(int event) {
        switch (event) {
            case StateMachine.EVENT_ENTER:
                return "ENTER";
            case StateMachine.EVENT_EXIT:
                return "EXIT";
            case StateMachine.EVENT_TIMEOUT:
                return "TIMEOUT";
            case StateMachine.EVENT_TIMER:
                return "TIMER";
            default:
                return Integer.toHexString(event);
        }
    }

    /** The log since the last call. */
    private List<String> taken() {
        // Copied before clearing so that the returned list keeps the entries.
        List<String> copy = new ArrayList<>(log);
        log.clear();
        return copy;
    }

    @Test
    public void eventsBubbleFromLeafToRootUntilHandled() {
        // 0x08000000 has set bits only in the top byte, so its mask keeps just that byte.
        assertEquals(0xFF000000, StateMachine.stateMask(0x08000000));
        fsm.transition(0x20110100);
        taken();
        // Only level 0x20100000 answers nonzero for 0x100, so bubbling stops there and 0x20000000
        // is never asked.
        results.put("20100000 100", 3);
        assertEquals(3, fsm.dispatch(0x100));
        assertEquals(Arrays.asList("20110100 100", "20110000 100", "20100000 100"), taken());
        // No level handles 0x200: all four levels are asked leaf first, then onUnhandled, and
        // dispatch returns 0.
        assertEquals(0, fsm.dispatch(0x200));
        assertEquals(Arrays.asList("20110100 200", "20110000 200", "20100000 200", "20000000 200", "unhandled 200"),
                taken());
    }

    @Test
    public void transitionExitsUpToTheCommonAncestorAndEntersDownWithArgs() {
        // Starting from state 0, every level is entered root first, and each ENTER sees the same
        // arg and obj.
        fsm.transition(0x20110100, 7, "a");
        assertEquals(Arrays.asList("20000000 ENTER 7 a", "20100000 ENTER 7 a", "20110000 ENTER 7 a",
                "20110100 ENTER 7 a"), taken());
        // The new state shares only 0x20000000 with the old leaf, so three levels exit leaf first,
        // one level is entered, and the root stays entered.
        fsm.transition(0x20200000, 1, "b");
        assertEquals(Arrays.asList("20110100 EXIT 1 b", "20110000 EXIT 1 b", "20100000 EXIT 1 b",
                "20200000 ENTER 1 b"), taken());
        assertEquals(0x20200000, fsm.state);
        // A transition to the current state still exits and re-enters it.
        fsm.transition(0x20200000);
        assertEquals(Arrays.asList("20200000 EXIT", "20200000 ENTER"), taken());
        // The new top byte differs, so no ancestor is shared and both old levels exit before
        // 0x02000000 enters.
        fsm.transition(0x02000000);
        fsm.transition(0x03000000); // not a child of 0x02000000
        assertEquals(Arrays.asList("20200000 EXIT", "20000000 EXIT", "2000000 ENTER", "2000000 EXIT",
                "3000000 ENTER"), taken());
        // State 0 enters nothing; it only exits the current chain.
        fsm.transition(0);
        assertEquals(Arrays.asList("3000000 EXIT"), taken());
        assertEquals(0, fsm.state);
    }

    @Test
    public void transitionInAnEnterHandlerEndsTheOuterOne() {
        fsm.transition(0x20000000);
        taken();
        // The ENTER of 0x20110000 starts a transition to 0x01000000, so the outer transition never
        // enters 0x20110100, and the inner one exits from 0x20110000 up through the root.
        nested.put("20110000 ENTER", 0x01000000);
        fsm.transition(0x20110100);
        assertEquals(Arrays.asList("20100000 ENTER", "20110000 ENTER", "20110000 EXIT", "20100000 EXIT",
                "20000000 EXIT", "1000000 ENTER"), taken());
        assertEquals(0x01000000, fsm.state);
    }

    @Test
    public void timeoutsTimersAndPostedEventsArriveOnTheLooper() {
        fsm.transition(0x20110000);
        taken();
        // Only the middle level handles TIMEOUT, so a timeout bubbles from the leaf 0x20110000 and
        // stops at 0x20100000.
        results.put("20100000 TIMEOUT", 1);
        fsm.startTimeout(100);
        fsm.startTimeout(200); // replaces the first
        // The timer is stopped before any time passes, so no TIMER appears in any log.
        fsm.startTimer(50);
        fsm.stopTimer();
        fsm.postEvent(0x400, 50);
        assertTrue(fsm.hasEvent(0x400));
        fsm.cancelEvents(); // leaves the timeout
        assertFalse(fsm.hasEvent(0x400));
        // At 150 ms the replaced 100 ms timeout has not fired, and the 200 ms one is still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Arrays.asList(), taken());
        // At 250 ms the 200 ms timeout fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("20110000 TIMEOUT", "20100000 TIMEOUT"), taken());
        // stopTimeout does not cancel this posted event: it still arrives 10 ms later and,
        // unhandled by every level, reaches onUnhandled.
        fsm.postEvent(0x400, 10);
        fsm.stopTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("20110000 400", "20100000 400", "20000000 400", "unhandled 400"), taken());
    }

    /** The BLE link's MTU step: the granted MTU ends it at once and sets the packet size. */
    @Test
    public void bleMtuStepEndsOnTheMtuCallback() {
        // GattCallback is an inner class of the link, so it is created from the link instance
        // before it is handed to the shadow GATT.
        BleConnection link = new BleConnection(RuntimeEnvironment.getApplication());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("DC:0D:30:11:22:33");
        link.gatt = ShadowBluetoothGatt.newInstance(device);
        shadowOf(link.gatt).setGattCallback(link.new GattCallback()); // answers requestMtu with success
        // The shadow GATT answers the MTU request on the main looper, so 100 ms of idling is
        // enough for the step to end.
        link.setState(272629760);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(link.isTransportReady()); // connected, not waiting out the 3 s step
        assertEquals(150, link.packetSize);  // 153 less the 3-byte ATT header
    }
}
